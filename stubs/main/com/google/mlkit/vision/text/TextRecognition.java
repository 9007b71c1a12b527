// Stand-in for ML Kit's TextRecognition (not served here): hands out a tesseract-backed recognizer.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class TextRecognition {
  private TextRecognition() {}

  public static TextRecognizer getClient(ChineseTextRecognizerOptions options) { return new TextRecognizer(options.language); }
}
