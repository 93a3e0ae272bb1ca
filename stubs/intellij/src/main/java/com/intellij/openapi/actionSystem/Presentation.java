/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.actionSystem;

public class Presentation {
  private boolean _enabled = true;
  private boolean _selected;

  public boolean isEnabled() {
    return _enabled;
  }

  public void setEnabled(boolean enabled) {
    _enabled = enabled;
  }

  public void setSelected(boolean selected) {
    _selected = selected;
  }
}
