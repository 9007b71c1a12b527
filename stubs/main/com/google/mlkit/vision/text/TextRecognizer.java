// Stand-in for ML Kit's TextRecognizer, whose Chinese model is not served here and cannot run on
// this host: it recognises with Debian's tesseract on a worker thread and answers through a real
// play-services Task, whose listeners run on the main thread.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer implements AutoCloseable {
  private final String language;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  TextRecognizer(String language) { this.language = language; }

  public Task<Text> process(InputImage image) {
    return Tasks.call(worker, () -> {
      File png = File.createTempFile("ocr", ".png");
      try {
        try (FileOutputStream o = new FileOutputStream(png)) { image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, o); }
        // --psm 6 reads the crop as one text block; ML Kit finds the blocks itself.
        Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language, "--psm", "6")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("tesseract exited with " + p.exitValue());
        return new Text(out);
      } finally { png.delete(); }
    });
  }

  @Override public void close() { worker.shutdown(); }
}
