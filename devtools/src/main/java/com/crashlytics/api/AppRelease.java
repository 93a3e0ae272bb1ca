package com.crashlytics.api;

/**
 * The identity of one build of an app, as its packaged manifest gives it.
 */
public class AppRelease {
  private final String _packageName;
  private final String _versionName;
  private final String _versionCode;

  public AppRelease(String packageName, String versionName, String versionCode) {
    _packageName = packageName;
    _versionName = versionName;
    _versionCode = versionCode;
  }

  public String getPackageName() {
    return _packageName;
  }

  public String getVersionName() {
    return _versionName;
  }

  public String getVersionCode() {
    return _versionCode;
  }

  @Override
  public String toString() {
    return _packageName + " " + _versionName + " (" + _versionCode + ")";
  }
}
