package com.crashlytics.tools.android;

import java.io.InputStream;

/**
 * A copy of the Android SDK jar, cached or in a project.
 */
public interface SDK {
  boolean exists();

  /**
   * @return the SDK version from the jar manifest, or null when it can't be read.
   */
  String getVersion();

  /**
   * The caller owns, and must close, the returned stream.
   */
  InputStream getStream();
}
