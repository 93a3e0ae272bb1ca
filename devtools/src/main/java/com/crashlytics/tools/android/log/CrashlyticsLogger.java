package com.crashlytics.tools.android.log;

import com.crashlytics.tools.android.DeveloperTools;

/**
 * A logger that a host build hands to DeveloperTools.setLogger.
 */
public interface CrashlyticsLogger extends DeveloperTools.Logger {
}
