package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DeobsUploader {
  private final static String REQUEST_DEOBS_FORMAT = "%s/api/v1/%s/deobs";
  private final static String DEOBS_STORAGE_DIR = "deobs_uploaded";

  private final WebApi _webApi;

  public DeobsUploader(WebApi api) {
    _webApi = api;
  }

  /**
   * Upload deobfuscation files to the Crashlytics backend
   *
   * @param deobsManager manager of the project's stored deobs
   * @param apiKey Crashlytics API key
   * @return true if upload succeeded
   */
  public boolean uploadDeobfuscationFiles(DeobfuscationManager deobsManager, String apiKey)
      throws IOException {

    List<File> deobsFiles = deobsManager.getDeobfuscationFiles();
    int sentFiles = 0;
    // store file here if upload is successful
    File deobsStoreDir = new File(deobsManager.getDataDirectory(), DEOBS_STORAGE_DIR);

    for (File deobsFile : deobsManager.getDeobfuscationFiles()) {
      // A failed upload does not stop the loop, but an IOException ends the whole run.
      boolean success = uploadDeobsFile(deobsFile, apiKey, deobsStoreDir);
      if (success) {
        sentFiles++;
      }
    }
    // An empty file list gives 0 == 0 and so returns true.
    if (sentFiles == deobsFiles.size()) {
      return true;
    } else {
      return false;
    }
  }

  private boolean uploadDeobsFile(File deobsFile, String apiKey, File deobsStoreDir)
    throws IOException {
    
    // The metadata for each .zip mapping file lives beside it as <buildId>.meta
    String buildId = buildIdFromFilename(deobsFile);
    // For "abc.zip" the build id is "abc", so the metadata is read from "abc.meta" in the same
    // directory.
    File deobsData = new File(deobsFile.getParent(), buildId + ".meta");
    DeobsMetadata meta = new DeobsMetadata();
    meta.load(deobsData);
    final Map<String, String> params = meta.toMap();

    // Fills the format as <base>/api/v1/<apiKey>/deobs.
    URL url = new URL(String.format(REQUEST_DEOBS_FORMAT, _webApi.getBaseApiUrl(), apiKey));
    boolean success = _webApi.sendFile(url, deobsFile, WebApi.MIME_TYPE_ZIP, "resource[file]", params);
    if (success) {
      FileUtils.verifyDirectory(deobsStoreDir);
      // If renaming fails, the file is deleted instead, so either way it leaves its source
      // directory.
      if(!deobsData.renameTo(new File(deobsStoreDir, deobsData.getName()))) {
        deobsData.delete();
      }
      if (!deobsFile.renameTo(new File(deobsStoreDir, deobsFile.getName()))) {
        deobsFile.delete();
      }
    }
    return success;
  }

  private String buildIdFromFilename(File f) {
    String name = f.getName();
    // The name must contain ".zip"; otherwise lastIndexOf gives -1 and substring throws
    // StringIndexOutOfBoundsException.
    final int extensionIndex = name.lastIndexOf(".zip");
    return name.substring(0, extensionIndex);
  }

}
