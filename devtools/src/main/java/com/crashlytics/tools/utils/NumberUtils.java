package com.crashlytics.tools.utils;

public class NumberUtils {

  /**
   * Null gives null rather than "null".
   */
  public static String toString(Long number) {
    return number == null ? null : number.toString();
  }
}
