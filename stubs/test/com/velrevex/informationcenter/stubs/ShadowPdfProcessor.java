// Stand-in for the native side of android.graphics.pdf, which Robolectric lacks on SDK 35: a shadow
// of the hidden PdfProcessor that PdfRenderer calls, handing parsing and drawing to PDFBox.
package com.velrevex.informationcenter.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
  private PDDocument document;
  private PDFRenderer renderer;

  @Implementation
  protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    renderer = new PDFRenderer(document);
  }

  @Implementation
  protected int getNumPages() { return document.getNumberOfPages(); }

  @Implementation
  protected int getPageWidth(int index) { return (int) document.getPage(index).getCropBox().getWidth(); }

  @Implementation
  protected int getPageHeight(int index) { return (int) document.getPage(index).getCropBox().getHeight(); }

  /** Draws the whole page over the whole bitmap, as the app asks (no clip, no transform). */
  @Implementation
  protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean flag)
      throws IOException {
    // RenderParams are ignored here, while the platform renderer applies their render mode and
    // flags.
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, w, h, pixels, 0, w);
    // PDFBox clears its own page image, so it is drawn over the bitmap's pixels, as pdfium draws.
    BufferedImage page = renderer.renderImage(index, w / (float) getPageWidth(index), ImageType.ARGB);
    Graphics2D g = image.createGraphics();
    g.drawImage(page, 0, 0, w, h, null);
    g.dispose();
    image.getRGB(0, 0, w, h, pixels, 0, w);
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
  }

  @Implementation
  protected void retainPage(int index) {}

  @Implementation
  protected void releasePage(int index) {}

  @Implementation
  protected void ensurePdfDestroyed() throws IOException { if (document != null) document.close(); }
}
