// Stand-in for ML Kit's Chinese recognizer options (not served here): names tesseract's language.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
  public final String language = "chi_sim";

  private ChineseTextRecognizerOptions() {}

  public static class Builder {
    public ChineseTextRecognizerOptions build() { return new ChineseTextRecognizerOptions(); }
  }
}
