/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.wm;

public final class ToolWindowAnchor {
  public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor();

  private ToolWindowAnchor() {
  }
}
