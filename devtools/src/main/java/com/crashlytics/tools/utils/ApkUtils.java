package com.crashlytics.tools.utils;

import com.crashlytics.api.AppRelease;

import java.io.File;
import java.io.IOException;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

public class ApkUtils {

  /**
   * Reads the package and versions from the APK's packaged (binary) manifest.
   *
   * @throws IOException if the file is missing or is not an APK
   */
  public static AppRelease readBuildPropertiesFromApk(File apkFile) throws IOException {
    ApkFile apk = new ApkFile(apkFile);
    try {
      ApkMeta meta = apk.getApkMeta();
      Long versionCode = meta.getVersionCode();
      return new AppRelease(meta.getPackageName(), meta.getVersionName(),
          versionCode == null ? null : versionCode.toString());
    } finally {
      apk.close();
    }
  }
}
