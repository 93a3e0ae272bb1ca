package com.crashlytics.api;

import java.io.File;

/**
 * The file of a distribution and the time it was last updated, in milliseconds.
 */
public class DistributionData {
  private final File _file;
  private final long _updatedTime;

  public DistributionData(File file, long updatedTime) {
    _file = file;
    _updatedTime = updatedTime;
  }

  public File getFile() {
    return _file;
  }

  public long getUpdatedTime() {
    return _updatedTime;
  }
}
