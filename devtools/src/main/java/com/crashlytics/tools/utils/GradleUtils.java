package com.crashlytics.tools.utils;

/**
 * Indentation for the build.gradle text that the onboarders write.
 */
public class GradleUtils {
  private static final String TAB = "    ";

  public static String getTabs(int level) {
    StringBuilder tabs = new StringBuilder();
    for (int i = 0; i < level; i++) {
      tabs.append(TAB);
    }
    return tabs.toString();
  }

  /**
   * Indents every line of the text by the given level; the lines stay joined by lineSeparator.
   */
  public static String indentString(String text, int level, String lineSeparator) {
    String tabs = getTabs(level);
    return tabs + text.replace(lineSeparator, lineSeparator + tabs);
  }
}
