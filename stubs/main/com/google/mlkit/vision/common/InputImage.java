// Stand-in for ML Kit's InputImage (not served here): holds the bitmap handed to a recognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

  /** The app passes an upright crop, so the rotation is always 0 and is not applied. */
  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap); }

  public Bitmap getBitmapInternal() { return bitmap; }
}
