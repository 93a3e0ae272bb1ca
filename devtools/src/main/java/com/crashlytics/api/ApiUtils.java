package com.crashlytics.api;

import java.util.Date;

public class ApiUtils {

  /**
   * The API sends times as whole seconds since the epoch. Null gives null.
   */
  public static Date dateFromEpochSeconds(Long epochSeconds) {
    return epochSeconds == null ? null : new Date(epochSeconds * 1000L);
  }
}
