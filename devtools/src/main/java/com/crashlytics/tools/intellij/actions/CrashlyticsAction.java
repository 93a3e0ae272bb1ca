/*
 * A menu toggle action that hands its update, selection query and selection change to a delegate
 * ToggleAction, which it looks up from the plugin singleton's bridge on every call. If the plugin,
 * its bridge or the delegate is missing, the menu item shows as disabled and unselected, and
 * toggles are ignored. Each construction stores itself in a static field.
 */
package com.crashlytics.tools.intellij.actions;

import com.crashlytics.tools.intellij.CrashlyticsPlugin;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

/**
 * Crashlytics related menu.
 */
public class CrashlyticsAction extends ToggleAction {

  private static CrashlyticsAction instance = null;

  public CrashlyticsAction() {
    instance = this;
  }
  /**
   * Returns null if the plugin instance, its bridge or the bridge's delegate is absent; because
   * the lookup repeats on each call, a bridge that becomes available later is used.
   */
  private ToggleAction getDelegate() {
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

  // Overridden methods delegate to the bridge's action if it exists

  @Override
  public void update(AnActionEvent e) {
    ToggleAction actionDelegate = getDelegate();
    if (actionDelegate == null) {
      // The item is disabled before the base update runs, so the fallback state is greyed out.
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
    } else {
      return actionDelegate.isSelected(anActionEvent);
    }
  }

  @Override
  public void setSelected(AnActionEvent anActionEvent, boolean selected) {
    ToggleAction actionDelegate = getDelegate();
    // Without a delegate the toggle request is dropped, so isSelected keeps reporting false.
    if (actionDelegate == null) {
      return;
    } else {
      actionDelegate.setSelected(anActionEvent, selected);
    }
  }
}
