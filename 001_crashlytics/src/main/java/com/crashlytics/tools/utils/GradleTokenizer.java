package com.crashlytics.tools.utils;

/**
 * Splits build.gradle text into tokens with their offsets.
 */
public class GradleTokenizer {
  private final String _text;

  public GradleTokenizer(String text) {
    _text = text;
  }
}
