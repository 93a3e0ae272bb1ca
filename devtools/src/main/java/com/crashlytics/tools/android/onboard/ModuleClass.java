package com.crashlytics.tools.android.onboard;

/**
 * The kind of SDK module a Module brings in.
 */
public enum ModuleClass {
  CRASHLYTICS, TWITTER
}
