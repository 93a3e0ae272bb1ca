/*
 * Keeps one cached SDK jar per API key at <sdksDir>/<apiKey>/<CRASHLYTICS_JAR> and uses it to
 * upgrade a project's SDK. updateCachedSDK asks the web API for a newer build, requires the
 * release notes download to succeed first, then downloads the jar and commits the notes, telling
 * listeners when the notes changed. copyCachedSDK then swaps the cached jar into a project's SDK
 * only when the cached version ranks strictly higher. Listeners sit in a copy-on-write list, so
 * firing iterates a snapshot even if a listener adds or removes itself during the callback.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.JarUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultSDKManager implements SDKManager {

  private final File _sdksDir;
  private final List<SDKManagerListener> _listeners = new CopyOnWriteArrayList<SDKManagerListener>();
  private final ReleaseNotesManager _releaseNotesManager;
  
  public DefaultSDKManager(File sdksDir, ReleaseNotesManager releaseNotesManager) {
    _sdksDir = sdksDir;
    _releaseNotesManager = releaseNotesManager;
  }
  
  @Override
  public void dispose() {}

  @Override
  public boolean isSdkAvailable(String apiKey) {
    return getCachedSdkFile(apiKey).exists();
  }
  
  @Override
  public boolean copyCachedSDK(String apiKey, PersistedSDK currentSDK)
      throws IOException {
    String currentVersion = currentSDK.getVersion();
    
    // A missing jar yields an EmptySDK; whichever kind is returned, a null version is treated as
    // no usable cache.
    SDK cachedSDK = getCachedSdk(apiKey);
    String replaceVersion = cachedSDK.getVersion();
    
    if (replaceVersion == null) {
      // No usable cached SDK
      return false;
    }
    
    // Equal versions compare as 0 and are skipped, so only a strictly newer cache replaces the
    // project's SDK; a null current version always gets replaced.
    if (currentVersion != null && JarUtils.VERSION_STRING_COMPARATOR.compare(replaceVersion, currentVersion) <= 0) {
      // Nothing to do here
      return false;
    }
    
    DeveloperTools.logD("Updating " + currentSDK + " (" + currentVersion + " -> " + replaceVersion + ")");
    currentSDK.replaceWith(cachedSDK);
    
    return true;
  }
  
  /** 
   * Downloads a newer SDK and the release notes, if the server offers one.
   * 
   * @return True if the SDK was downloaded, and false otherwise.
   */
  @Override
  public boolean updateCachedSDK(WebApi api, String apiKey) throws IOException {
    // The cached version is sent to the server, which decides whether a newer build exists for
    // this key.
    String currentVersion = getCachedSdk(apiKey).getVersion();
  
    // If the SDK isn't found, assume it's the first run and that they need it
    if (currentVersion == null) {
      DeveloperTools.logD("Unable to parse cached SDK version for API key " + apiKey + ". Assuming no SDK present.");
      // Acts as the lowest version, so any build the server offers counts as newer.
      currentVersion = "0.0.0";
    }
    
    // Get download path
    Software sw = api.getAndroidSDK(apiKey, currentVersion);
    // Nothing offered: release notes are not fetched either.
    if (sw == null) {
      return false;
    }

    // Notes go to a temp file before the jar; a failure aborts the whole update so jar and notes
    // stay in step.
    boolean releaseNotesDownloaded = _releaseNotesManager.downloadReleaseNotes();
    if (!releaseNotesDownloaded) {
      DeveloperTools.logW("Failed to download release notes during SDK update - propagating failure to entire download.", null);
      return false;
    }

    // Download the SDK and commit the release notes if it succeeds
    File destDir = new File(_sdksDir, apiKey);
    // Creates the per-key directory that getCachedSdkFile expects the jar to live in.
    destDir.mkdirs();
    
    URL sdkDownload = new URL(sw.getDownloadUrl());
    File sdkDest = new File(destDir, DeveloperTools.CRASHLYTICS_JAR);
    boolean sdkDownloadSuccess = api.downloadFile(sdkDownload, sdkDest);

    if (sdkDownloadSuccess) {
      // Notes are committed only after the jar arrives; a failed jar download leaves them
      // uncommitted in the temp file. A ReleaseNotesCommitException is an IOException and
      // propagates out of this method.
      if (_releaseNotesManager.commitDownloadedReleaseNotes()) {
        fireNewReleaseNotesAvailable();
      }
    }

    return sdkDownloadSuccess;
  }

  private SDK getCachedSdk(String apiKey) {
    File sdkFile = getCachedSdkFile(apiKey);
    
    return sdkFile.exists() ? new FileBasedSDK(sdkFile) : new EmptySDK();
  }
  
  private File getCachedSdkFile(String apiKey) {
    // Must match the destDir plus CRASHLYTICS_JAR path built in updateCachedSDK, or downloads
    // would not be seen as cached.
    return new File(_sdksDir, apiKey + File.separator + DeveloperTools.CRASHLYTICS_JAR);
  }

  private void fireNewReleaseNotesAvailable() {
    for (SDKManagerListener listener : _listeners) {
      listener.onNewReleaseNotesAvailable();
    }
  }

  @Override
  public void addSDKManagerListener(SDKManagerListener listener) {
    // Null listeners are ignored here and in removal.
    if(listener != null) {
      _listeners.add(listener);
    }

  }

  @Override
  public void removeSDKManagerListener(SDKManagerListener listener) {
    if(listener != null){
      _listeners.remove(listener);
    }
  }
}
