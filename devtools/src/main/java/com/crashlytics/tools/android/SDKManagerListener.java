package com.crashlytics.tools.android;

public interface SDKManagerListener {
  /**
   * Called after an SDK update has committed newly downloaded release notes.
   */
  void onNewReleaseNotesAvailable();
}
