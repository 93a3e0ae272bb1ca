/*
 * Tokenizes build.gradle text in one left-to-right pass over the stored text. Each getTokens call
 * rescans and returns a fresh read-only list, and every token keeps its start offset, so
 * GradleParser can map a match back to a position in the text.
 */
package com.crashlytics.tools.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits build.gradle text into tokens with their offsets: words (letters, digits, '_', '$' and
 * '.'), quoted strings as one token each, and single punctuation characters. Comments and white
 * space give no tokens, so braces inside strings or comments never count.
 */
public class GradleTokenizer {

  public static class Token {
    private final String _text;
    private final int _start;

    Token(String text, int start) {
      _text = text;
      _start = start;
    }

    public String getText() {
      return _text;
    }

    public int getStart() {
      return _start;
    }

    /**
     * The end is exclusive: a "{" token at 10 ends at 11, the offset just past it.
     */
    public int getEnd() {
      return _start + _text.length();
    }

    @Override
    public String toString() {
      return _text + "@" + _start;
    }
  }

  private final String _text;

  public GradleTokenizer(String text) {
    _text = text;
  }

  public List<Token> getTokens() {
    List<Token> tokens = new ArrayList<Token>();
    int i = 0;
    int length = _text.length();
    while (i < length) {
      char c = _text.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (_text.startsWith("//", i)) {
        int end = _text.indexOf('\n', i);
        // Stops at the newline without consuming it, and the whitespace branch skips it next. A
        // comment with no newline runs to the end of the text.
        i = end < 0 ? length : end;
      } else if (_text.startsWith("/*", i)) {
        int end = _text.indexOf("*/", i + 2);
        i = end < 0 ? length : end + 2;
      } else if (c == '\'' || c == '"') {
        int end = i + 1;
        while (end < length && _text.charAt(end) != c) {
          // A backslash skips the following character, so an escaped quote such as \' does not end
          // the string.
          end += _text.charAt(end) == '\\' ? 2 : 1;
        }
        // Takes in the closing quote. Min keeps the end in range when the string is unterminated
        // or a trailing backslash stepped past the text.
        end = Math.min(end + 1, length);
        tokens.add(new Token(_text.substring(i, end), i));
        i = end;
      } else if (isWordChar(c)) {
        int end = i;
        while (end < length && isWordChar(_text.charAt(end))) end++;
        tokens.add(new Token(_text.substring(i, end), i));
        i = end;
      } else {
        tokens.add(new Token(String.valueOf(c), i));
        i++;
      }
    }
    return Collections.unmodifiableList(tokens);
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
  }
}
