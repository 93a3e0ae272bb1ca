/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.ide;

public class FrameStateManager {
  private static final FrameStateManager INSTANCE = new FrameStateManager();

  public static FrameStateManager getInstance() {
    return INSTANCE;
  }
}
