/*
 * Downloads one document and shows it either as rendered PDF pages or as HTML. onCreate builds the
 * title, an empty content frame and, for one dept value, a completion button, then starts download
 * on a new thread. download writes the response to the cache and hands the file to showPdf or
 * showHtml on the UI thread.
 */
package com.velrevex.informationcenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class ReaderActivity extends Activity {
  /**
   * Set from the intent extras in onCreate; id, base and token build the request, mime picks the
   * viewer, and dept decides whether the completion button appears.
   */
  String id, base, token, mime, dept;
  LinearLayout root, pages;

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    Intent i = getIntent();

    id = i.getStringExtra("id");
    base = i.getStringExtra("base");
    token = i.getStringExtra("token");
    mime = i.getStringExtra("mime");
    dept = i.getStringExtra("dept");

    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    TextView title = new TextView(this);
    title.setText(i.getStringExtra("title"));
    title.setTextSize(18);
    title.setPadding(22, 20, 22, 15);
    root.addView(title);

    FrameLayout content = new FrameLayout(this);
    root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    if ("项目部".equals(dept)) {
      Button done = new Button(this);
      done.setText("阅读完成并评分");
      // Returns the document id with RESULT_OK so the caller can tell which document was finished.
      done.setOnClickListener(v -> {
        Intent r = new Intent();
        r.putExtra("id", id);
        setResult(RESULT_OK, r);
        finish();
      });
      root.addView(done);
    }

    setContentView(root);
    new Thread(() -> download(content)).start();
  }

  /**
   * HttpURLConnection throws from getInputStream on an error status, so a failed request lands in
   * the catch and its message replaces the document.
   */
  void download(FrameLayout content) {
    try {
      HttpURLConnection c =
        (HttpURLConnection) new URL(base + "/api/files/" + id + "/content").openConnection();
      c.setRequestProperty("Authorization", "Bearer " + token);

      // application/pdf gives id.pdf; any other mime, such as text/html, gives id.html.
      File f = new File(getCacheDir(), id + (mime.contains("pdf") ? ".pdf" : ".html"));
      try (InputStream is = c.getInputStream(); FileOutputStream os = new FileOutputStream(f)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
      }

      runOnUiThread(() -> {
        if (mime.contains("pdf")) showPdf(content, f);
        else showHtml(content, f);
      });
    } catch (Exception e) {
      runOnUiThread(() -> {
        TextView tv = new TextView(this);
        tv.setText("读取失败：" + e.getMessage());
        content.addView(tv);
      });
    }
  }

  /**
   * JavaScript stays off, and the base URL lets relative links and images resolve against the
   * server. If reading fails, the WebView is still added, empty.
   */
  void showHtml(FrameLayout content, File f) {
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(false);
    try {
      String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
      webView.loadDataWithBaseURL(base, html, "text/html", "UTF-8", null);
    } catch (Exception ignored) {}
    content.addView(webView);
  }

  void showPdf(FrameLayout content, File f) {
    ScrollView scroll = new ScrollView(this);
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(list);
    content.addView(scroll);

    // Each page bitmap is posted to the UI as soon as it is rendered, so pages appear one by one.
    new Thread(() -> {
      // The file, the renderer and each page are closed even when a page fails to open or render.
      try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
           PdfRenderer renderer = new PdfRenderer(pfd)) {
        for (int index = 0; index < renderer.getPageCount(); index++) {
          Bitmap bitmap;
          try (PdfRenderer.Page page = renderer.openPage(index)) {
            // Pages are scaled to about 1080 px wide but at most doubled: a 612-point page gets
            // 1.76 and 1080 px, a 400-point page is capped at 2 and gets 800 px.
            float scale = Math.min(2f, 1080f / page.getWidth());
            bitmap = Bitmap.createBitmap(
              (int) (page.getWidth() * scale),
              (int) (page.getHeight() * scale),
              Bitmap.Config.ARGB_8888
            );

            // The new bitmap is transparent, so it is filled white first to give pages without
            // their own background a white one.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
          }

          runOnUiThread(() -> {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(bitmap);
            list.addView(imageView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
          });
        }
      } catch (Exception e) {
        // A page that fails ends the document with the error below the pages shown so far.
        runOnUiThread(() -> {
          TextView tv = new TextView(this);
          tv.setText("读取失败：" + e.getMessage());
          list.addView(tv);
        });
      }
    }).start();
  }
}
