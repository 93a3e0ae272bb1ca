/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.actionSystem;

/** An action that flips a state; update() shows the state in the presentation. */
public abstract class ToggleAction extends AnAction {
  public abstract boolean isSelected(AnActionEvent e);

  public abstract void setSelected(AnActionEvent e, boolean state);

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setSelected(isSelected(e));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    setSelected(e, !isSelected(e));
  }
}
