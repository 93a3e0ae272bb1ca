/*
 * Fetches release notes HTML into a ".release_notes" folder under the data directory in two
 * phases: downloadReleaseNotes writes a ".dl" temp file, and commitDownloadedReleaseNotes renames
 * it over the live file and records whether the content changed. Subclasses supply the download
 * URL, the built-in notes path and storage of the "has update" flag. Commit must follow a
 * successful download, since committing without a temp file throws.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Class that manages downloading, comparing and updating release notes.
 */
public abstract class ReleaseNotesManager {

  public static final String HAS_UPDATED_RELEASE_NOTES_KEY = "com.crashlytics.tools.ide.Ide.HAS_UPDATED_RELEASE_NOTES";
  public static final String HAS_UPDATED_RELEASE_NOTES_DEFAULT = "false";
  
  private static final String RELEASE_NOTES_FILE_NAME = "release_notes.html";
  private static final String RELEASE_NOTES_FILE_NAME_TMP = "release_notes.html.dl";

  private File _releaseNotesDir;

  public ReleaseNotesManager(File dataDir) {
    // Created eagerly so later downloads and renames have a directory; the mkdirs result is not
    // checked.
    _releaseNotesDir = new File(dataDir, ".release_notes");

    if (!_releaseNotesDir.exists()) {
      _releaseNotesDir.mkdirs();
    }
  }
  
  protected File getReleaseNotesDir() {
    return _releaseNotesDir;
  }
  
  public abstract String getReleaseNotesUrl();
  
  public abstract String getBuiltInReleaseNotesPath();
  
  public abstract boolean hasReleaseNotesUpdate();
  
  public abstract void setHasReleaseNotesUpdate(boolean hasUpdate);
  
  public boolean downloadReleaseNotes() {
    String releaseNotesUrl = getReleaseNotesUrl();
    
    File destination = getReleaseNotesFileTemp();

    DeveloperTools.logD("Downloading release notes from " + releaseNotesUrl
        + " to " + destination.getAbsolutePath());
    
    boolean downloadSuccess = false;
    try {
      // A malformed URL throws MalformedURLException, an IOException, so it is caught below as
      // well.
      downloadSuccess = DeveloperTools.getWebApi().downloadFile(new URL(releaseNotesUrl), destination);
    } catch (IOException ioe) {
      DeveloperTools.logW("Failed to download release notes.", ioe);
      // The partial temp file is removed, so a later commit finds nothing to promote and throws
      // instead of installing a truncated file.
      destination.delete();
      return false;
    }
    
    if (!downloadSuccess) {
      DeveloperTools.logW("Failed to download release notes.", null);
      destination.delete();
    }
    
    return downloadSuccess;
  }

  public File getReleaseNotesFile() {
    return new File(_releaseNotesDir, RELEASE_NOTES_FILE_NAME);
  }
  
  public File getReleaseNotesFileTemp() {
    return new File(_releaseNotesDir, RELEASE_NOTES_FILE_NAME_TMP);
  }
    
  /**
   * Replace the past file with the new one with a couple of delete/renames.
   */
  public boolean commitDownloadedReleaseNotes() throws ReleaseNotesCommitException {
    boolean success = true;
    File oldReleaseNotes = getReleaseNotesFile();
    File newReleaseNotes = getReleaseNotesFileTemp();
    
    String newSha = null;
    String oldSha = null;
    // Hashes are computed only when both files exist; otherwise both stay null.
    if(oldReleaseNotes.exists() && newReleaseNotes.exists()) {
      try {
        byte[] oldBytes = FileUtils.readFileToByteArray(oldReleaseNotes);
        byte[] newBytes = FileUtils.readFileToByteArray(newReleaseNotes);

        oldSha = DigestUtils.shaHex(oldBytes);
        newSha = DigestUtils.shaHex(newBytes);
      } catch (IOException e) {
        // A read failure leaves one or both hashes null, which counts as changed below.
        e.printStackTrace();
      }
    }
    // Changed when an earlier update is still flagged, when either hash is missing, or when the
    // SHA-1 digests differ. Example: a first download with no old file gives oldSha null, so
    // changed is true; identical bytes with no pending flag give false.
    boolean changed = hasReleaseNotesUpdate() || oldSha == null || newSha == null || !oldSha.equals(newSha);
    
    if (newReleaseNotes.exists()) {
      // A failed delete is tolerated only if the old file is already gone; the rename must then
      // succeed.
      success &= (oldReleaseNotes.delete() || !oldReleaseNotes.exists());
      success &= newReleaseNotes.renameTo(oldReleaseNotes);
    } else {
      success = false;
    }
    
    if (!success) {
      // On failure the flag is left untouched and the temp file may remain.
      throw new ReleaseNotesCommitException();
    }

    // A pending flag stays true because changed includes it, so only the subclass can clear it.
    setHasReleaseNotesUpdate(changed);
    
    return changed;
  }
  
  public InputStream getReleaseNotesInput() throws IOException {
    // Reads the committed file, not the temp one; FileInputStream throws FileNotFoundException if
    // nothing was committed yet.
    return new FileInputStream(getReleaseNotesFile());
  }
  
  /**
   * Extends IOException, so methods declaring IOException pass it on unchanged.
   */
  public static class ReleaseNotesCommitException extends IOException {
    private static final long serialVersionUID = 8368676710690552969L;
  }
}
