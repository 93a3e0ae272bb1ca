/*
 * Provides the core bundle's CrashlyticsBridge. A toggle action shows or hides a per-project tool
 * window, registering the window the first time it is used. The updater is a daemon Timer:
 * initializeUpdater starts it, requestUnload cancels it and cancelUnloadRequest restarts it if it
 * was set up. Each timer run calls checkForUpdate, which needs a saved session and uses the user's
 * first organization to ask for a newer plug-in. A newer jar is downloaded to a temp file, handed
 * to the bootstrapper, and the host is asked to restart. The methods that touch the timer are
 * synchronized, while checkForUpdate itself runs on the timer thread.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.api.Organization;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.osgi.OsgiBootstrapper;
import com.crashlytics.tools.intellij.CrashlyticsPlugin;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The core bundle's CrashlyticsBridge: its action shows and hides the plug-in's tool window, and
 * its updater asks the API server for a newer plug-in with the saved session.
 */
public class CoreBridge implements CrashlyticsBridge
{
    /**
     * One id serves both to look up and to register the window, so each project gets at most one.
     */
    static final String TOOL_WINDOW_ID = "Crashlytics";
    /** The platform the API server files the IDE plug-in under. */
    static final String PLUGIN_PLATFORM = "intellij";
    /**
     * If this property is unset, WebApi.DEFAULT_BASE_API_URL is used.
     */
    private static final String BASE_API_URL_PROP = "crashlytics.webApiUrl";

    private final IntelliJBridge _intelliJ;
    private final Logger _log;
    /**
     * Stays null until initializeUpdater, which lets cancelUnloadRequest tell whether the updater
     * was ever set up.
     */
    private OsgiBootstrapper _bootstrapper;
    private String _pluginVersion;
    private long _startupDelayMs;
    private long _intervalMs;
    /**
     * A null timer means no update checks are scheduled.
     */
    private Timer _timer;

    private final ToggleAction _toolWindowAction = new ToggleAction()
    {
        @Override
        public void update(AnActionEvent e)
        {
            // Without a project there is no tool window to act on. super.update then sets the
            // selected state from isSelected.
            e.getPresentation().setEnabled(e.getProject() != null);
            super.update(e);
        }

        @Override
        public boolean isSelected(AnActionEvent e)
        {
            // The null check comes first, so toolWindow is never asked for a project that is
            // absent.
            return e.getProject() != null && toolWindow(e).isVisible();
        }

        @Override
        public void setSelected(AnActionEvent e, boolean state)
        {
            if (e.getProject() == null)
            {
                return;
            }
            if (state)
            {
                toolWindow(e).show(null);
            }
            else
            {
                toolWindow(e).hide(null);
            }
        }

        /** The plug-in's tool window of the event's project, registered on first use. */
        private ToolWindow toolWindow(AnActionEvent e)
        {
            ToolWindowManagerEx manager = _intelliJ.getToolWindowManagerExFor(e.getProject());
            ToolWindow window = manager.getToolWindow(TOOL_WINDOW_ID);
            // If the project has no window yet, one is registered on the right, so later lookups
            // return the same window.
            return window != null ? window : manager.registerToolWindow(TOOL_WINDOW_ID, false, ToolWindowAnchor.RIGHT);
        }
    };

    CoreBridge(IntelliJBridge intelliJ)
    {
        _intelliJ = intelliJ;
        _log = intelliJ.getIntelliJLogger();
    }

    public ToggleAction getCrashlyticsActionDelegate()
    {
        return _toolWindowAction;
    }

    /**
     * componentVersion is only logged. Scheduling starts at once with the delays stored here.
     */
    public synchronized void initializeUpdater(OsgiBootstrapper bootstrapper, String pluginVersion,
                                               String componentVersion, long startupDelayMs, long intervalMs)
    {
        _bootstrapper = bootstrapper;
        _pluginVersion = pluginVersion;
        _startupDelayMs = startupDelayMs;
        _intervalMs = intervalMs;
        _log.info("Bridge bound: plug-in " + pluginVersion + ", core component " + componentVersion);
        scheduleUpdates();
    }

    public synchronized void checkForUpdatesImmediately()
    {
        if (_timer == null)
        {
            _log.info("The updater isn't running; no update check.");
            return;
        }
        // Each call builds a new TimerTask, because a TimerTask can be scheduled only once. The
        // one-shot check runs on the same timer thread as the periodic ones, so checks never
        // overlap.
        _timer.schedule(updateCheck(), 0);
    }

    /**
     * Stops the updater, so nothing is downloaded while the bundles go.
     */
    public synchronized boolean requestUnload()
    {
        if (_timer != null)
        {
            // Cancel drops pending checks but lets a check already running finish. The null marks
            // the updater as stopped.
            _timer.cancel();
            _timer = null;
        }
        return true;
    }

    public synchronized void cancelUnloadRequest()
    {
        // Restarts only if initializeUpdater has run and the timer is stopped, so calling this
        // twice cannot start two timers.
        if (_bootstrapper != null && _timer == null)
        {
            scheduleUpdates();
        }
    }

    private void scheduleUpdates()
    {
        // A daemon thread does not keep the JVM alive on exit.
        _timer = new Timer("Plug-in updater", true);
        // The first check runs after the startup delay, and later ones run every interval at fixed
        // delay.
        _timer.schedule(updateCheck(), _startupDelayMs, _intervalMs);
    }

    private TimerTask updateCheck()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                checkForUpdate();
            }
        };
    }

    /**
     * Asks the server, as the signed-in user's first organization, for a plug-in newer than this
     * one; downloads it, hands it to the bootstrapper and asks the host to restart.
     */
    void checkForUpdate()
    {
        // The property is read on each check, and the session comes from what the API client has
        // saved.
        RestfulWebApi api = new RestfulWebApi(System.getProperty(BASE_API_URL_PROP, WebApi.DEFAULT_BASE_API_URL));
        if (api.getCurrentUser() == null)
        {
            _log.info("No saved session: the plug-in update check waits for a sign-in.");
            return;
        }
        try
        {
            List<Organization> orgs = api.getOrgs(false);
            if (orgs == null || orgs.isEmpty())
            {
                _log.info("No organization to check for plug-in updates with.");
                return;
            }
            String pluginId = CrashlyticsPlugin.getInstance().getPluginId();
            // A null result means no newer version for this platform, plug-in id and version.
            Software latest = api.getSoftwareIntegration(orgs.get(0), PLUGIN_PLATFORM, pluginId, _pluginVersion);
            if (latest == null)
            {
                _log.info("Plug-in " + _pluginVersion + " is up to date.");
                return;
            }
            // The temp name carries the plug-in id and the new version, for example
            // id-2.0.0-….jar.
            File download = File.createTempFile(pluginId + "-" + latest.getLatestVersion() + "-", ".jar");
            // If the download fails, the update stops before the bootstrapper is touched.
            if (!api.downloadFile(new URL(latest.getDownloadUrl()), download))
            {
                _log.info("Could not download plug-in " + latest.getLatestVersion());
                return;
            }
            _log.info("Downloaded plug-in " + latest.getLatestVersion());
            // The update is handed over before the restart is requested.
            _bootstrapper.updateBootstrapper(new FileUpdate(download, latest.getLatestVersion()));
            _bootstrapper.restartHostEnvironment();
        }
        catch (Exception e)
        {
            _log.error("Plug-in update check failed", e);
        }
    }
}
