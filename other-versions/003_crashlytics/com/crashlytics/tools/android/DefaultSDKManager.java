/*
 * Manages SDK jars in a directory tree, each named by DeveloperTools.CRASHLYTICS_JAR: one default
 * copy under sdksDir/default and one per API key under sdksDir/<apiKey>. On construction it
 * refreshes the default copy from a built-in SDK when that copy is missing, unversioned or older.
 * updateCachedSDK asks the web API for a newer SDK, downloads release notes and then the jar into
 * the key's directory, and notifies listeners only when both are in place. copyCachedSDK copies
 * the key's cached jar, or the default one, over a project's SDK when it is newer.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.JarUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * SDKManager implementation using the filesystem.
 *
 */
public class DefaultSDKManager implements SDKManager {
  /**
   * A positive result means the first version string is newer than the second, which is how every
   * comparison in this class reads it.
   */
  private static final Comparator<String> VERSION_STRING_COMPARATOR = JarUtils.VERSION_STRING_COMPARATOR;

  private final File _sdksDir;
  private final SDK _defaultSDK;
  private final List<SDKManagerListener> listeners = new ArrayList<SDKManagerListener>();
  private final ReleaseNotesManager _releaseNotesManager;
  
  /**
   * The default directory is created up front so that replaceWith in the constructor can open its
   * jar file for writing.
   */
  public static DefaultSDKManager create(File sdksDir, SDK builtInSDK, ReleaseNotesManager releaseNotesManager) {

    File defaultDir = new File(sdksDir, "default");
    defaultDir.mkdirs();
    
    PersistedSDK defaultSDK = new FileBasedSDK(new File(defaultDir, DeveloperTools.CRASHLYTICS_JAR));
    return new DefaultSDKManager(sdksDir, defaultSDK, builtInSDK, releaseNotesManager);
  }
  
  public DefaultSDKManager(File sdksDir, PersistedSDK defaultSDK, SDK builtInSdkStream, ReleaseNotesManager releaseNotesManager) {
    _sdksDir = sdksDir;
    _defaultSDK = defaultSDK;
    _releaseNotesManager = releaseNotesManager;
    
    // set up default since we'll need one
    // replace with latest
    boolean overwriteDefault = isNotPresentOrOutdated(builtInSdkStream); 
    
    if(overwriteDefault) {
      defaultSDK.replaceWith(builtInSdkStream); 
    }
  }
  
  /**
   * Three cases are possible. When the default copy is missing or has no readable version, it is
   * overwritten. When the built-in SDK has no version, the existing copy is kept. Otherwise it is
   * overwritten only if the built-in SDK is strictly newer: built-in 1.2.0 against cached 1.1.9
   * gives compare > 0 and an overwrite, while equal versions give 0 and no overwrite.
   */
  private boolean isNotPresentOrOutdated(SDK builtInSdkStream) {
    boolean overwriteDefault = false;
    if(_defaultSDK.exists() && _defaultSDK.getVersion() != null) {
      String cachedJarVersion = _defaultSDK.getVersion();
      String builtInVersion = builtInSdkStream.getVersion();
      
      overwriteDefault = builtInVersion == null ? false : VERSION_STRING_COMPARATOR.compare(builtInVersion, cachedJarVersion) > 0;
    } else {
      overwriteDefault = true;
    }
    return overwriteDefault;
  }
  
  @Override
  public boolean copyCachedSDK(String apiKey, PersistedSDK currentSDK) throws IOException {
    // compare versions
    String currentVersion = currentSDK.getVersion();

    // Falls back to the default SDK when no jar has been downloaded for this key.
    SDK cachedSDK = getCachedSdk(apiKey);

    String replaceVersion = cachedSDK.getVersion();
    
    // A null current version means the project's SDK is absent or unreadable, so it is replaced
    // regardless of the cached version.
    if( currentVersion == null || VERSION_STRING_COMPARATOR.compare(replaceVersion, currentVersion) > 0) {
      // cached version is newer, so replace
      DeveloperTools.logD("Updating " + currentSDK + " (" + currentVersion + " -> " + replaceVersion + ")");
      currentSDK.replaceWith(cachedSDK);
      return true;
    }
    return false;
  }

  @Override
  public boolean updateCachedSDK(WebApi api,String apiKey) throws IOException {
    // compare versions
    String currentVersion = getCachedSdk(apiKey).getVersion();

    if (currentVersion == null) {
      DeveloperTools.logD("Unable to parse current SDK version, defaulting to " + currentVersion);
      // Sent to the API as the current version so that the request still carries a version string.
      currentVersion = "0.0.0";
    }
    Software sw = api.getAndroidSDK(apiKey, currentVersion);

    // Null from the API means no SDK is offered; nothing is downloaded.
    if (sw == null) {
      return false;
    }
    
    // download current release notes
    boolean releaseNotesDownloaded = _releaseNotesManager.downloadReleaseNotes();
    
    // if we couldn't download release notes, short-circuit the rest of the downloads.
    if (!releaseNotesDownloaded) {
      // Release notes are fetched before the jar, so a release-notes failure leaves the cached jar
      // unchanged.
      DeveloperTools.logW("Failed to download release notes during SDK update - propagating failure to entire download.", null);
      return false;
    }
    // download new jar
    File destDir = new File(_sdksDir, apiKey);
    destDir.mkdirs();
    URL sdkDownload = new URL(sw.getDownloadUrl());
    File sdkDest = new File(destDir, DeveloperTools.CRASHLYTICS_JAR);

    // The return value reflects only the jar download. A true result can therefore come without
    // listeners being notified, when committing the release notes fails.
    boolean success = api.downloadFile(sdkDownload, sdkDest);

    if (success) {
      // move downloaded release notes into place.
      if (_releaseNotesManager.commitDownloadedReleaseNotes()) {
        // if both downloads were successful, notify the listeners.
        fireSdkDownloaded();
      }
    }
    
    return success;
  }
  
  @Override
  public void dispose() {
    // nothing to do
  }

  private SDK getCachedSdk(String apiKey) {
    // check local caches if available
    File sdkFile = new File(_sdksDir, apiKey + File.separator + DeveloperTools.CRASHLYTICS_JAR);

    // Existence is checked on each call, so a jar downloaded by updateCachedSDK is used from the
    // next call onward.
    return sdkFile.exists() ? new FileBasedSDK(sdkFile) : _defaultSDK;
  }
  
  private void fireSdkDownloaded()
  {
    // The loop runs over a copy, so a listener may add or remove listeners during notification
    // without disturbing it.
    for (SDKManagerListener listener : this.getSDKManagerListeners())
      listener.onNewReleaseNotesAvailable();
  }
  
  @Override
  public void addSDKManagerListener(SDKManagerListener listener)
  {
    // Null is ignored, but duplicates are not: a listener added twice is notified twice, and one
    // removal drops only one occurrence.
    if (listener != null)
      this.listeners.add(listener);
  }

  @Override
  public void removeSDKManagerListener(SDKManagerListener listener)
  {
    if (listener != null)
      this.listeners.remove(listener);
  }

  protected List<SDKManagerListener> getSDKManagerListeners()
  {
    return new ArrayList<SDKManagerListener>(this.listeners);
  }

}
