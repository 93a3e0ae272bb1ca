package com.crashlytics.tools.utils;

import com.crashlytics.api.AppRelease;

import java.io.File;
import java.io.IOException;

public class ApkUtils {

  /**
   * Reads the package and versions from the APK's packaged manifest.
   */
  public static AppRelease readBuildPropertiesFromApk(File apkFile) throws IOException {
    throw new UnsupportedOperationException("[DIST] ApkUtils.readBuildPropertiesFromApk");
  }
}
