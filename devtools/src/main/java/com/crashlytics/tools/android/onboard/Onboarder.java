package com.crashlytics.tools.android.onboard;

import java.util.List;

/**
 * Works out the edits that add the SDK to a project, and the directions that show them on
 * example files.
 */
public interface Onboarder {
  List<CodeChange> getCodeChanges() throws OnboardException;

  List<CodeChange> getCodeChangeDirections() throws OnboardException;

  List<WorkspaceChange> getWorkspaceChanges();
}
