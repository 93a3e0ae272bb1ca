/*
 * Starts IdeHost over a plugin folder, with a StandInServer rule answering the web API, and fires
 * the plug-in's actions by id. Outcomes are read from static fields of the host classes:
 * PluginDownloader.installed, Messages.lastDialog and ApplicationEx.INSTANCE.restartRequested.
 * startHost resets these before each test, because statics survive from test to test in one JVM.
 * stopHost disposes the host and logs out, so a session saved by one test does not reach the next.
 */
package com.crashlytics.tools.intellij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.StandInServer;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import stubs.intellij.IdeHost;

/**
 * The IDE plug-in on the stand-in host: its bundles, its two actions and its updater.
 */
public class PluginTest {
  @Rule public StandInServer standIn = new StandInServer(3600);
  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private IdeHost host;

  @Before
  public void startHost() throws Exception {
    // CoreBridge reads this property on each update check, so it must point at the rule's server.
    System.setProperty("crashlytics.webApiUrl", standIn.url());
    System.setProperty("ide.pluginsToInstall", temp.newFolder("plugins").getPath());
    PluginDownloader.installed = null;
    // Cleared so a wait on lastDialog sees only this test's dialog.
    Messages.lastDialog = null;
    Messages.answer = 1;
    host = new IdeHost(temp.newFolder("plugin"));
    host.start();
  }

  @After
  public void stopHost() {
    if (host != null) host.dispose();
    // Logging out drops the saved session, which would otherwise let the no-session test find a
    // user.
    new RestfulWebApi(standIn.url()).logout();
    System.clearProperty("crashlytics.webApiUrl");
  }

  @Test
  public void startBindsTheCoreBundleAndTheToggleShowsTheToolWindow() throws Exception {
    CrashlyticsBridge bridge = CrashlyticsPlugin.getInstance().getCrashlyticsBridge();
    Bundle core = FrameworkUtil.getBundle(bridge.getClass());
    assertEquals("com.crashlytics.tools.intellij.core", core.getSymbolicName());
    assertEquals("1.0.0", core.getVersion().toString());
    assertEquals(Bundle.ACTIVE, core.getState());

    Project project = new Project("demo");
    // fire returns the event, whose presentation is enabled only when there is a project. The
    // first toggle registers the tool window and shows it.
    assertTrue(host.fire("Crashlytics.ToggleToolWindow", project).getPresentation().isEnabled());
    assertTrue(ToolWindowManagerEx.getInstanceEx(project).getToolWindow("Crashlytics").isVisible());
    host.fire("Crashlytics.ToggleToolWindow", project);
    assertFalse(ToolWindowManagerEx.getInstanceEx(project).getToolWindow("Crashlytics").isVisible());
    // A null project disables the action.
    assertFalse(host.fire("Crashlytics.ToggleToolWindow", null).getPresentation().isEnabled());

    host.dispose();
    // The bundle stops asynchronously, so the loop polls up to 100 times at 50 ms, about 5
    // seconds, until it leaves ACTIVE.
    for (int i = 0; i < 100 && core.getState() == Bundle.ACTIVE; i++) Thread.sleep(50);
    assertFalse(core.getState() == Bundle.ACTIVE);
    // Setting the host to null stops stopHost from disposing it a second time.
    host = null;
  }

  @Test
  public void aSignedInUserGetsTheNewerPlugin() throws Exception {
    // Signing in saves the session that CoreBridge later finds through getCurrentUser.
    new RestfulWebApi(standIn.url()).authenticateUser("dev@example.com", "secret");
    host.fire("Crashlytics.CheckForPluginUpdate", new Project("demo"));
    // The check runs on the updater's timer thread, so the loop waits up to 200 times 50 ms, about
    // 10 seconds, for the dialog.
    for (int i = 0; i < 200 && Messages.lastDialog == null; i++) Thread.sleep(50);
    assertNotNull(PluginDownloader.installed);
    assertTrue(PluginDownloader.installed.getName().contains("2.0.0"));
    assertTrue(Messages.lastDialog.contains("has been updated"));
    assertTrue(ApplicationEx.INSTANCE.restartRequested);
  }

  @Test
  public void withoutASessionNothingIsDownloaded() throws Exception {
    host.fire("Crashlytics.CheckForPluginUpdate", new Project("demo"));
    // With nothing to poll for, a fixed wait gives a check time to have run before asserting that
    // nothing happened.
    Thread.sleep(1500);
    assertNull(PluginDownloader.installed);
    assertNull(Messages.lastDialog);
  }
}
