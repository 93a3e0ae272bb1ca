package com.crashlytics.tools.intellij.api;

import com.crashlytics.tools.bootstrap.osgi.OsgiBootstrapper;
import com.intellij.openapi.actionSystem.ToggleAction;

/**
 * What the core bundle offers the plug-in, registered as an OSGi service.
 */
public interface CrashlyticsBridge
{
    /**
     * The action that the plug-in's menu entry forwards to.
     */
    ToggleAction getCrashlyticsActionDelegate();

    /**
     * Checks for a newer plug-in after the delay and then every interval, and hands one it finds
     * to the bootstrapper.
     */
    void initializeUpdater(OsgiBootstrapper bootstrapper, String pluginVersion, String componentVersion,
                           long startupDelayMs, long intervalMs);

    void checkForUpdatesImmediately();

    /**
     * @return false if the bundles can't be unloaded now
     */
    boolean requestUnload();

    void cancelUnloadRequest();
}
