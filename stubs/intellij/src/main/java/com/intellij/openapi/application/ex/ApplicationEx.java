/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;

/** Records, rather than performs, an exit or restart of the host. */
public class ApplicationEx extends Application {
  public static final ApplicationEx INSTANCE = new ApplicationEx();

  public volatile boolean exitRequested;
  public volatile boolean restartRequested;

  public void exit(boolean force) {
    exitRequested = true;
    System.out.println("[IDE] exit requested");
  }

  public void restart() {
    restartRequested = true;
    System.out.println("[IDE] restart requested");
  }
}
