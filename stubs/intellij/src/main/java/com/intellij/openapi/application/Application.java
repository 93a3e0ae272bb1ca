/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.application;

/** Runs UI work on the calling thread: the stand-in has no event thread. */
public class Application {
  public void invokeLater(Runnable runnable) {
    runnable.run();
  }
}
