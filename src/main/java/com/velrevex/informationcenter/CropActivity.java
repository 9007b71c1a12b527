/*
 * Shows the image file named by the path extra, lets the user drag a rectangle over it, and copies
 * either that region as a PNG or the text ML Kit finds in it to the clipboard. CaptureView keeps
 * two rectangles in view pixels: img, where the scaled bitmap is drawn, and sel, the selection
 * clamped inside img. onSizeChanged must run before touches or crop because it sets img, and crop
 * maps sel back to bitmap pixels for both copy methods.
 */
package com.velrevex.informationcenter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** 对传入的图片作框选，随后复制图像，或用 ML Kit 识别文字并复制文字。 */
public class CropActivity extends Activity {
  /**
   * Created in onCreate and read by copyImage and copyText to get the current crop.
   */
  CaptureView captureView;

  /**
   * Converts density-independent units to whole pixels; at density 2.75, dp(48) gives 132.
   */
  int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  static class CaptureView extends View {
    Bitmap bitmap;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF img = new RectF(), sel = new RectF();
    /**
     * View coordinates of the ACTION_DOWN point, kept as the fixed corner while the drag moves the
     * other one.
     */
    float sx, sy;
    boolean dragging = false;

    CaptureView(Context c, Bitmap b) { super(c); bitmap = b; setLayerType(LAYER_TYPE_SOFTWARE, null); }

    /**
     * Fits the bitmap inside the view without distortion and centres it. For a 1080x1920 view and
     * a 2160x1440 bitmap, scale is min(0.5, 1.33) = 0.5, so img becomes (0, 600, 1080, 1320). The
     * default selection insets 8% at each side, 12% at the top and 18% at the bottom.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
      float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
      float dw = bitmap.getWidth() * scale, dh = bitmap.getHeight() * scale;
      img.set((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f);
      sel.set(img.left + img.width() * 0.08f, img.top + img.height() * 0.12f,
              img.right - img.width() * 0.08f, img.bottom - img.height() * 0.18f);
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      p.setColor(Color.WHITE);
      canvas.drawBitmap(bitmap, null, img, p);
      // Dims everything outside sel with four bands: full width above and below, then side strips
      // only between sel.top and sel.bottom so no area is darkened twice.
      p.setColor(Color.argb(155, 0, 0, 0));
      canvas.drawRect(0, 0, getWidth(), sel.top, p);
      canvas.drawRect(0, sel.bottom, getWidth(), getHeight(), p);
      canvas.drawRect(0, sel.top, sel.left, sel.bottom, p);
      canvas.drawRect(sel.right, sel.top, getWidth(), sel.bottom, p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(Color.WHITE);
      canvas.drawRect(sel, p);
      p.setStyle(Paint.Style.FILL); p.setColor(Color.rgb(189, 15, 27));
      canvas.drawCircle(sel.left, sel.top, 9, p); canvas.drawCircle(sel.right, sel.bottom, 9, p);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
      // Touch points are clamped to img so the selection never leaves the drawn image.
      float x = Math.max(img.left, Math.min(e.getX(), img.right));
      float y = Math.max(img.top, Math.min(e.getY(), img.bottom));
      // A press starts a zero-size selection. Moves rebuild it with min and max, so dragging up or
      // left still keeps left below right and top below bottom. On release, a selection under 20
      // px in either direction falls back to the whole image. Other actions return without
      // redrawing.
      if (e.getAction() == MotionEvent.ACTION_DOWN) { sx = x; sy = y; sel.set(x, y, x, y); dragging = true; }
      else if (e.getAction() == MotionEvent.ACTION_MOVE && dragging) { sel.set(Math.min(sx, x), Math.min(sy, y), Math.max(sx, x), Math.max(sy, y)); }
      else if (e.getAction() == MotionEvent.ACTION_UP) { dragging = false; if (sel.width() < 20 || sel.height() < 20) sel.set(img); }
      else return true;
      invalidate();
      return true;
    }

    /**
     * Returns null when the selection is under 2 px wide or tall. sx0 converts view pixels to
     * bitmap pixels: in the example above it is 2160/1080 = 2, so a sel.left of 86.4 maps to
     * round(172.8) = 173. Edges are clamped to the bitmap, and an empty result also returns null.
     */
    Bitmap crop() {
      if (sel.width() < 2 || sel.height() < 2) return null;
      float sx0 = bitmap.getWidth() / img.width(), sy0 = bitmap.getHeight() / img.height();
      int l = Math.max(0, Math.round((sel.left - img.left) * sx0));
      int t = Math.max(0, Math.round((sel.top - img.top) * sy0));
      int r = Math.min(bitmap.getWidth(), Math.round((sel.right - img.left) * sx0));
      int b = Math.min(bitmap.getHeight(), Math.round((sel.bottom - img.top) * sy0));
      if (r <= l || b <= t) return null;
      return Bitmap.createBitmap(bitmap, l, t, r - l, b - t);
    }
  }

  TextView button(String s) {
    TextView v = new TextView(this); v.setText(s); v.setTextSize(15); v.setTextColor(Color.rgb(24, 34, 48)); v.setGravity(Gravity.CENTER);
    v.setPadding(dp(12), 0, dp(12), 0); v.setBackgroundColor(Color.WHITE); return v;
  }

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);
    // A missing extra or an undecodable file leaves bmp null, and the activity closes without
    // showing anything.
    Bitmap bmp = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
    if (bmp == null) { finish(); return; }
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
    captureView = new CaptureView(this, bmp); root.addView(captureView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    LinearLayout t = new LinearLayout(this); t.setOrientation(LinearLayout.HORIZONTAL); t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(dp(8), dp(6), dp(8), dp(6)); t.setBackgroundColor(Color.argb(245, 255, 255, 255));
    TextView cancel = button("取消"); cancel.setOnClickListener(v -> finish());
    TextView copyImage = button("复制图像"); copyImage.setTextColor(Color.rgb(180, 18, 31)); copyImage.setOnClickListener(v -> copyImage());
    TextView copyText = button("复制文字"); copyText.setTextColor(Color.WHITE); copyText.setBackgroundColor(Color.rgb(189, 15, 27)); copyText.setOnClickListener(v -> copyText());
    // Zero width with weight 1 makes the three buttons share the toolbar width equally.
    t.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1)); t.addView(copyImage, new LinearLayout.LayoutParams(0, dp(48), 1)); t.addView(copyText, new LinearLayout.LayoutParams(0, dp(48), 1));
    root.addView(t, new FrameLayout.LayoutParams(MATCH_PARENT, dp(60), Gravity.BOTTOM));
    TextView hint = new TextView(this); hint.setText("拖动圈定范围 · 可复制图像或识别文字"); hint.setTextColor(Color.WHITE); hint.setTextSize(13); hint.setGravity(Gravity.CENTER); hint.setBackgroundColor(Color.argb(150, 0, 0, 0));
    root.addView(hint, new FrameLayout.LayoutParams(MATCH_PARENT, dp(40), Gravity.TOP)); setContentView(root);
  }

  void copyImage() {
    Bitmap bmp = captureView.crop(); if (bmp == null) { Toast.makeText(this, "请先圈定范围", Toast.LENGTH_SHORT).show(); return; }
    try {
      // The clipboard carries only a content URI, so each capture is written to its own
      // timestamped PNG under the cache directory.
      File dir = new File(getCacheDir(), "captures"); dir.mkdirs(); File f = new File(dir, "capture-" + System.currentTimeMillis() + ".png");
      try (FileOutputStream o = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
      // FileProvider throws if this authority or the file's folder is not configured for it, and
      // the catch below reports that as a failed copy.
      Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
      ClipData clip = ClipData.newUri(getContentResolver(), "截图", uri);
      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(clip);
      grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Toast.makeText(this, "图像已复制", Toast.LENGTH_SHORT).show();
    } catch (Exception e) { Toast.makeText(this, "复制图像失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
  }

  void copyText() {
    // A new recognizer is made for each call and closed in each of the three outcomes: empty text,
    // copied text or failure.
    Bitmap bmp = captureView.crop(); if (bmp == null) { Toast.makeText(this, "请先圈定范围", Toast.LENGTH_SHORT).show(); return; }
    Toast.makeText(this, "正在识别文字…", Toast.LENGTH_SHORT).show();
    TextRecognizer recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
    recognizer.process(InputImage.fromBitmap(bmp, 0)).addOnSuccessListener(result -> {
      // Text that is blank after trimming is reported, and the clipboard is left unchanged.
      String text = result.getText().trim();
      if (text.isEmpty()) { Toast.makeText(this, "未识别到文字", Toast.LENGTH_SHORT).show(); recognizer.close(); return; }
      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("识别文字", text));
      Toast.makeText(this, "文字已复制", Toast.LENGTH_SHORT).show(); recognizer.close();
    }).addOnFailureListener(e -> { Toast.makeText(this, "识别失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); recognizer.close(); });
  }
}
