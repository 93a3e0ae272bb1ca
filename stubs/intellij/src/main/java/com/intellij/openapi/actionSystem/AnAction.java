/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
  public void update(AnActionEvent e) {
  }

  public abstract void actionPerformed(AnActionEvent e);
}
