/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.application;

/** The stand-in host names itself. */
public class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() {
    return INSTANCE;
  }

  public String getVersionName() {
    return "IDE stand-in";
  }

  public String getMajorVersion() {
    return "1";
  }

  public String getMinorVersion() {
    return "0";
  }
}
