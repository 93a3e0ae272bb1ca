package com.crashlytics.tools.intellij.actions.debug;

import com.crashlytics.tools.intellij.CrashlyticsPlugin;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

/**
 * Checks for an update version of the plugin
 */
public class CheckForPluginUpdateAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent event) {
    // Asks the bridge to run its update check at once each time this action is invoked.
    CrashlyticsPlugin.getInstance().getCrashlyticsBridge().checkForUpdatesImmediately();
  }
}
