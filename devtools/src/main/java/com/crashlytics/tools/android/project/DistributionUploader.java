/*
 * Sends an APK to the distribution web API by reading the file's modification time and build
 * properties, wrapping the file in DistributionData and passing both to WebApi.createDistribution,
 * whose result it returns.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.DistributionData;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.ApkUtils;

import java.io.File;
import java.io.IOException;

public class DistributionUploader {
  private final WebApi _webApi;

  public DistributionUploader(WebApi webApi) {
    _webApi = webApi;
  }

  /**
   * @param notify whether the server tells the testers of the new release
   */
  public boolean uploadDistribution(
      String apkFilePath, String apiKey, String buildSecret, boolean notify)
      throws IOException, AuthenticationException {
    File apkFile = new File(apkFilePath);
    // lastModified returns 0 rather than throwing if the file is missing or unreadable.
    long updatedTime = apkFile.lastModified();
    AppRelease appRelease = ApkUtils.readBuildPropertiesFromApk(apkFile);

    DistributionData data = new DistributionData(apkFile, updatedTime);
    return _webApi.createDistribution(
        apiKey, buildSecret, appRelease, data, notify,
        new WebApi.UploadProgressListener() {
          @Override
          public void bytesWritten(long bytes, long total) {
          }
        });
  }
}
