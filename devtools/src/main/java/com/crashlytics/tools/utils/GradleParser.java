package com.crashlytics.tools.utils;

import java.util.List;

/**
 * Finds closures and token runs in build.gradle text. A closure is named by its nesting path from
 * the top level, e.g. ("buildscript", "repositories") is the repositories block inside the
 * top-level buildscript block.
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
    private static final SearchResult NOT_FOUND = new SearchResult(false, -1);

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

  private final List<GradleTokenizer.Token> _tokens;

  public GradleParser(GradleTokenizer tokenizer) {
    _tokens = tokenizer.getTokens();
  }

  /**
   * @return the offset just after the first run of tokens that matches one of the sets
   */
  public SearchResult findTokenSet(String[][] tokenSets) {
    for (int i = 0; i < _tokens.size(); i++) {
      for (String[] set : tokenSets) {
        if (matchesAt(i, set)) {
          return new SearchResult(true, _tokens.get(i + set.length - 1).getEnd());
        }
      }
    }
    return SearchResult.NOT_FOUND;
  }

  /**
   * @return the offset just inside the closure's opening brace
   */
  public SearchResult findNestedClosures(String... path) {
    int open = findOpeningBrace(path);
    return open < 0 ? SearchResult.NOT_FOUND : new SearchResult(true, _tokens.get(open).getEnd());
  }

  /**
   * @return the offset at the end of the closure's content: after its last token, or just inside
   * the opening brace when it is empty
   */
  public SearchResult findNestedClosuresEnding(String... path) {
    int open = findOpeningBrace(path);
    if (open < 0) {
      return SearchResult.NOT_FOUND;
    }
    int close = matchingBrace(open);
    return new SearchResult(true, _tokens.get(close - 1).getEnd());
  }

  private boolean matchesAt(int index, String[] set) {
    if (index + set.length > _tokens.size()) {
      return false;
    }
    for (int j = 0; j < set.length; j++) {
      if (!_tokens.get(index + j).getText().equals(set[j])) {
        return false;
      }
    }
    return true;
  }

  /**
   * The index of the path's last opening brace, or -1. Each name must stand directly inside the
   * closure found for the name before it (at the top level for the first) and be followed by "{".
   */
  private int findOpeningBrace(String... path) {
    int from = 0;
    int to = _tokens.size();
    int open = -1;
    for (String name : path) {
      open = -1;
      int depth = 0;
      for (int i = from; i < to - 1 && open < 0; i++) {
        String text = _tokens.get(i).getText();
        if (depth == 0 && text.equals(name) && _tokens.get(i + 1).getText().equals("{")) {
          open = i + 1;
        } else if (text.equals("{")) {
          depth++;
        } else if (text.equals("}")) {
          depth--;
        }
      }
      if (open < 0) {
        return -1;
      }
      from = open + 1;
      to = matchingBrace(open);
    }
    return open;
  }

  /** The index of the brace closing the one at open; the token count when it is never closed. */
  private int matchingBrace(int open) {
    int depth = 0;
    for (int i = open; i < _tokens.size(); i++) {
      String text = _tokens.get(i).getText();
      if (text.equals("{")) {
        depth++;
      } else if (text.equals("}") && --depth == 0) {
        return i;
      }
    }
    return _tokens.size();
  }
}
