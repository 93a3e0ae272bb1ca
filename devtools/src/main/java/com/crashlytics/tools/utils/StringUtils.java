package com.crashlytics.tools.utils;

import com.google.common.base.Function;

public class StringUtils {

  /**
   * A function that puts the given number of tabs in front of every line of its input.
   */
  public static Function<String, String> tabAppender(final int tabs) {
    final StringBuilder indent = new StringBuilder();
    for (int i = 0; i < tabs; i++) {
      indent.append('\t');
    }
    return new Function<String, String>() {
      @Override
      public String apply(String input) {
        return indent + input.replace("\n", "\n" + indent);
      }
    };
  }
}
