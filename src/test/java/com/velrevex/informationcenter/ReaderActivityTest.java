/*
 * Checks the reader screen against a local FileServer that serves files named by id from a
 * temporary folder. Each test writes a document and launches the reader with id, base URL, token,
 * MIME type and department as extras. It then inspects the view in the screen's content slot: one
 * ImageView per PDF page, HTML in a WebView, or error text.
 */
package com.velrevex.informationcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrevex.informationcenter.stubs.FileServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
  File folder;
  HttpServer server;

  @Before public void startServer() throws Exception {
    folder = Files.createTempDirectory("docs").toFile();
    // Port 0 lets the system pick a free port, which open reads back for the base URL, and the
    // server accepts only the token "secret".
    server = FileServer.start(folder, "secret", 0);
  }

  /**
   * Stopping with no delay frees the port before the next test starts its own server.
   */
  @After public void stopServer() { server.stop(0); }

  ReaderActivity open(String id, String mime, String token, String dept) throws Exception {
    Intent i = new Intent().putExtra("id", id).putExtra("base", "http://localhost:" + server.getAddress().getPort())
        .putExtra("token", token).putExtra("mime", mime).putExtra("dept", dept).putExtra("title", "通知");
    return StartScreen.launch(ReaderActivity.class, i);
  }

  /**
   * The downloaded content sits in the root's second child.
   */
  ViewGroup content(ReaderActivity a) { return (ViewGroup) a.root.getChildAt(1); }

  @Test public void pdfShowsEveryPageInOrderAtTheScaledWidth() throws Exception {
    try (PDDocument doc = new PDDocument()) {
      for (PDRectangle size : new PDRectangle[] {PDRectangle.LETTER, new PDRectangle(300, 400)}) {
        PDPage page = new PDPage(size);
        doc.addPage(page);
        // Each page gets a filled 100x100 square at the PDF origin, which is the page's
        // bottom-left corner.
        try (PDPageContentStream ink = new PDPageContentStream(doc, page)) { ink.addRect(0, 0, 100, 100); ink.fill(); }
      }
      doc.save(new File(folder, "7.pdf"));
    }
    ReaderActivity a = open("7", "application/pdf", "secret", "行政部");
    ViewGroup list = (ViewGroup) ((ViewGroup) content(a).getChildAt(0)).getChildAt(0);
    assertEquals(2, list.getChildCount());
    // The 612x792 point letter page becomes 1080 wide and 1080 / 612 x 792 = 1397.6, rounded down
    // to 1397, high, while the 300x400 page becomes 600x800, twice its size.
    int[][] sizes = {{1080, 1397}, {600, 800}};
    for (int p = 0; p < 2; p++) {
      Bitmap b = ((BitmapDrawable) ((ImageView) list.getChildAt(p)).getDrawable()).getBitmap();
      assertEquals(sizes[p][0], b.getWidth());
      assertEquals(sizes[p][1], b.getHeight());
      // The bottom-left must be black from the square and the top-right white, which also shows
      // the page is drawn the right way up.
      assertEquals(0xff000000, b.getPixel(10, b.getHeight() - 10));
      assertEquals(0xffffffff, b.getPixel(b.getWidth() - 10, 10));
    }
  }

  @Test public void otherMimeShowsTheHtmlWithTheBaseUrl() throws Exception {
    Files.writeString(new File(folder, "8.html").toPath(), "<p>会议纪要</p>");
    ReaderActivity a = open("8", "text/html", "secret", "行政部");
    WebView web = (WebView) content(a).getChildAt(0);
    assertEquals("<p>会议纪要</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    // Relative links in the HTML resolve against the server base passed in the extras.
    assertEquals(a.base, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
  }

  @Test public void onlyTheProjectDepartmentFinishesWithTheId() throws Exception {
    Files.writeString(new File(folder, "9.html").toPath(), "<p/>");
    // Any other department gets no finish button, so find returns null.
    assertNull(StartScreen.find(open("9", "text/html", "secret", "行政部").root, "阅读完成并评分"));
    ReaderActivity a = open("9", "text/html", "secret", "项目部");
    StartScreen.click(a, "阅读完成并评分");
    assertTrue(a.isFinishing());
    // Finishing hands back RESULT_OK with the document id as the "id" extra.
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals("9", shadowOf(a).getResultIntent().getStringExtra("id"));
  }

  @Test public void failedDownloadShowsTheError() throws Exception {
    Files.writeString(new File(folder, "9.html").toPath(), "<p/>");
    // A wrong token draws a 401 from the server, which the screen shows as text after the failure
    // prefix.
    String shown = ((TextView) content(open("9", "text/html", "wrong", "行政部")).getChildAt(0)).getText().toString();
    assertTrue(shown, shown.startsWith("读取失败：") && shown.contains("401"));
  }
}
