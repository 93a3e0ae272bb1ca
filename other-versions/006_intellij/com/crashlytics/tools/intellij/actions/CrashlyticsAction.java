/*
 * Looks the delegate up afresh on every call through the plug-in singleton and its bridge, with
 * nothing cached, so a delegate that appears or goes away takes effect on the next update or
 * selection call. With no delegate, isSelected reports false and setSelected changes nothing.
 */
package com.crashlytics.tools.intellij.actions;

import com.crashlytics.tools.intellij.CrashlyticsPlugin;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

/**
 * Toggle action that forwards to the delegate supplied by the Crashlytics bridge, and stays
 * disabled while no delegate is available.
 */
public class CrashlyticsAction extends ToggleAction {
  private ToggleAction getDelegate() {
    // Stays null when the plug-in or its bridge is missing, or when the bridge itself returns no
    // delegate.
    ToggleAction toReturn = null;
    CrashlyticsPlugin plugin = CrashlyticsPlugin.getInstance();
    if (plugin != null) {
      CrashlyticsBridge bridge = plugin.getCrashlyticsBridge();
      if (bridge != null) {
        toReturn = bridge.getCrashlyticsActionDelegate();
      }
    }
    return toReturn;
  }

  @Override
  public void update(AnActionEvent e) {
    ToggleAction actionDelegate = getDelegate();
    if (actionDelegate == null) {
      // The presentation is disabled first, so the base update that follows runs on it while it is
      // disabled.
      e.getPresentation().setEnabled(false);
      super.update(e);
    } else {
      actionDelegate.update(e);
    }
  }

  @Override
  public boolean isSelected(AnActionEvent anActionEvent) {
    ToggleAction actionDelegate = getDelegate();
    if (actionDelegate == null) {
      return false;
    }
    return actionDelegate.isSelected(anActionEvent);
  }

  @Override
  public void setSelected(AnActionEvent anActionEvent, boolean b) {
    ToggleAction actionDelegate = getDelegate();
    if (actionDelegate == null) {
      return;
    }
    actionDelegate.setSelected(anActionEvent, b);
  }

}
