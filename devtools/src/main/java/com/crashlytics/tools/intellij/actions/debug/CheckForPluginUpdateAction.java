package com.crashlytics.tools.intellij.actions.debug;

import com.crashlytics.tools.intellij.CrashlyticsPlugin;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

/**
 * Checks for an update version of the plugin
 */
public class CheckForPluginUpdateAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent event) {
    // Asks the bridge to run its update check at once each time this action is invoked. Before
    // the plug-in and its bridge are loaded, or after they are gone, there is nothing to ask.
    CrashlyticsPlugin plugin = CrashlyticsPlugin.getInstance();
    CrashlyticsBridge bridge = plugin == null ? null : plugin.getCrashlyticsBridge();
    if (bridge != null) bridge.checkForUpdatesImmediately();
  }
}
