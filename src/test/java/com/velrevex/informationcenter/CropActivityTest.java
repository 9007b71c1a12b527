/*
 * Drives the crop screen under Robolectric with native graphics. Each test launches it on a
 * bundled image through StartScreen, then feeds touches to its capture view or clicks its buttons
 * by label. It then checks the selection, the cropped bitmap, the latest toast and the clipboard.
 */
package com.velrevex.informationcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
  /**
   * The image path travels as the "path" extra, and launch returns only after the threads the
   * activity starts have ended.
   */
  CropActivity start(String path) throws InterruptedException {
    return StartScreen.launch(CropActivity.class, new Intent().putExtra("path", path));
  }

  CropActivity startWithText() throws InterruptedException { return start(getClass().getResource("/text.png").getPath()); }

  ClipboardManager clipboard(CropActivity a) { return (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE); }

  void touch(CropActivity a, int action, float x, float y) {
    a.captureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  @Test public void dragSelectsTheMappedRegionClampedToTheImage() throws Exception {
    CropActivity a = startWithText();
    CropActivity.CaptureView v = a.captureView;
    // Touches are in view pixels, so this is view pixels per image pixel, taking the image as 361
    // pixels wide as the full-image crop below confirms.
    float scale = v.img.width() / 361;
    touch(a, MotionEvent.ACTION_DOWN, v.img.left + 50 * scale, v.img.top + 20 * scale);
    // Moving past the view's bottom-right corner must be clamped, so the selection stops at the
    // image's bottom edge.
    touch(a, MotionEvent.ACTION_MOVE, v.getWidth() + 50, v.getHeight() + 50);
    touch(a, MotionEvent.ACTION_UP, v.getWidth() + 50, v.getHeight() + 50);
    assertEquals(v.img.bottom, v.sel.bottom, 0);
    // Starting at image pixel (50, 20) and clamped to the 361x112 image, the crop is 361 - 50 =
    // 311 wide and 112 - 20 = 92 high.
    assertEquals(311, v.crop().getWidth());
    assertEquals(92, v.crop().getHeight());
    // These offsets are raw view pixels, a drag of only 15 by 40, and the asserts below expect it
    // to give back the whole 361x112 image.
    touch(a, MotionEvent.ACTION_DOWN, v.img.left + 50, v.img.top + 20);
    touch(a, MotionEvent.ACTION_MOVE, v.img.left + 65, v.img.top + 60);
    touch(a, MotionEvent.ACTION_UP, v.img.left + 65, v.img.top + 60);
    assertEquals(361, v.crop().getWidth());
    assertEquals(112, v.crop().getHeight());
    // A path with no file behind it makes the activity finish during launch.
    assertTrue(start("/nonexistent.png").isFinishing());
  }

  @Test public void copyImagePutsTheCropAsPngOnTheClipboard() throws Exception {
    CropActivity a = startWithText();
    StartScreen.click(a, "复制图像");
    assertEquals("图像已复制", ShadowToast.getTextOfLatestToast());
    Uri uri = clipboard(a).getPrimaryClip().getItemAt(0).getUri();
    // The clip must hold a content URI under the app's files authority that names a numbered PNG
    // in captures.
    assertTrue(uri.toString(), uri.toString().matches("content://com\\.velrevex\\.informationcenter\\.files/captures/capture-\\d+\\.png"));
    try (InputStream in = a.getContentResolver().openInputStream(uri)) {
      Bitmap png = BitmapFactory.decodeStream(in);
      // Decoding the shared PNG must give back the crop's own size.
      assertEquals(a.captureView.crop().getWidth(), png.getWidth());
      assertEquals(a.captureView.crop().getHeight(), png.getHeight());
    }
  }

  @Test public void copyTextPutsRecognisedChineseOnTheClipboard() throws Exception {
    CropActivity a = startWithText();
    StartScreen.click(a, "复制文字");
    assertEquals("文字已复制", ShadowToast.getTextOfLatestToast());
    assertEquals("项目部会议通知", clipboard(a).getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void blankImageLeavesTheClipboardAlone() throws Exception {
    CropActivity a = start(getClass().getResource("/blank.png").getPath());
    // Seeding the clipboard first shows that an empty recognition result leaves the old clip in
    // place.
    clipboard(a).setPrimaryClip(ClipData.newPlainText("旧", "旧"));
    StartScreen.click(a, "复制文字");
    assertEquals("未识别到文字", ShadowToast.getTextOfLatestToast());
    assertEquals("旧", clipboard(a).getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void bothCopiesAskForASelectionAfterATouchWithoutDrag() throws Exception {
    CropActivity a = startWithText();
    // A down event with no move leaves no usable selection, so each copy button only shows the
    // prompt toast and writes no clip.
    touch(a, MotionEvent.ACTION_DOWN, a.captureView.img.centerX(), a.captureView.img.centerY());
    for (String button : new String[] {"复制图像", "复制文字"}) {
      ShadowToast.reset();
      StartScreen.click(a, button);
      assertEquals("请先圈定范围", ShadowToast.getTextOfLatestToast());
    }
    assertNull(clipboard(a).getPrimaryClip());
  }

  @Test public void cancelFinishes() throws Exception {
    CropActivity a = startWithText();
    StartScreen.click(a, "取消");
    assertTrue(a.isFinishing());
  }
}
