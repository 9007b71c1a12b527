package com.velrevex.informationcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
  CropActivity start(String resource) throws Exception {
    File f = File.createTempFile("crop", ".png");
    try (InputStream in = getClass().getResourceAsStream(resource); FileOutputStream out = new FileOutputStream(f)) { in.transferTo(out); }
    CropActivity a = Robolectric.buildActivity(CropActivity.class, new Intent().putExtra("path", f.getPath())).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  ClipboardManager clipboard(CropActivity a) { return (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE); }

  @Test public void copyTextPutsRecognisedChineseOnTheClipboard() throws Exception {
    CropActivity a = start("/text.png");
    StartScreen.click(a, "复制文字");
    assertEquals("文字已复制", ShadowToast.getTextOfLatestToast());
    assertEquals("项目部会议通知", clipboard(a).getPrimaryClip().getItemAt(0).getText().toString());
  }
}
