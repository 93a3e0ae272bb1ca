/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.application.ex.ApplicationEx;

public class ApplicationManager {
  public static Application getApplication() {
    return ApplicationEx.INSTANCE;
  }
}
