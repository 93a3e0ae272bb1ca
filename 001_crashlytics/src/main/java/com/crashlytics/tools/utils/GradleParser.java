package com.crashlytics.tools.utils;

/**
 * Finds closures and token runs in build.gradle text.
 */
public class GradleParser {
  public static final String[][] CRASHLYTICS_PLUGIN_STRINGS = {
      {"apply", "plugin", ":", "'crashlytics'"},
      {"apply", "plugin", ":", "\"crashlytics\""}
  };
  public static final String[][] ANDROID_PLUGIN_STRINGS = {
      {"apply", "plugin", ":", "'android'"},
      {"apply", "plugin", ":", "\"android\""},
      {"apply", "plugin", ":", "'com.android.application'"},
      {"apply", "plugin", ":", "\"com.android.application\""}
  };

  /**
   * Whether a search found its target, and the offset it gives.
   */
  public static class SearchResult {
    private final boolean _found;
    private final int _position;

    public SearchResult(boolean found, int position) {
      _found = found;
      _position = position;
    }

    public boolean wasFound() {
      return _found;
    }

    public int getPosition() {
      return _position;
    }
  }

  private final GradleTokenizer _tokenizer;

  public GradleParser(GradleTokenizer tokenizer) {
    _tokenizer = tokenizer;
  }

  public SearchResult findTokenSet(String[][] tokenSets) {
    throw new UnsupportedOperationException("[ONBOARD] GradleParser.findTokenSet");
  }

  public SearchResult findNestedClosures(String... path) {
    throw new UnsupportedOperationException("[ONBOARD] GradleParser.findNestedClosures");
  }

  public SearchResult findNestedClosuresEnding(String... path) {
    throw new UnsupportedOperationException("[ONBOARD] GradleParser.findNestedClosuresEnding");
  }
}
