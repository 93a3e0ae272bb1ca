/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.wm;

/** A tool window of a project: shown or hidden. */
public class ToolWindow {
  private volatile boolean _visible;

  public boolean isVisible() {
    return _visible;
  }

  public void show(Runnable runnable) {
    _visible = true;
    if (runnable != null) runnable.run();
  }

  public void hide(Runnable runnable) {
    _visible = false;
    if (runnable != null) runnable.run();
  }
}
