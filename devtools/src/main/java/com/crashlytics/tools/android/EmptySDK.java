package com.crashlytics.tools.android;

import java.io.InputStream;

/**
 * Stands for a missing SDK: it never exists and has no version or contents.
 */
public class EmptySDK implements SDK {
  @Override
  public boolean exists() {
    return false;
  }

  @Override
  public String getVersion() {
    return null;
  }

  @Override
  public InputStream getStream() {
    return null;
  }

  @Override
  public String toString() {
    return "SDK File:( empty )";
  }
}
