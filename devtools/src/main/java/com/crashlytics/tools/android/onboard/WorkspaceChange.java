package com.crashlytics.tools.android.onboard;

/**
 * A change to the IDE workspace, beside the changes to files, that an onboarder asks for.
 */
public interface WorkspaceChange {
}
