/*
 * The contract between the IDE component and its OSGi host: getCrashlyticsBridge to reach the
 * loaded bundles and stop to shut them down. It also holds INTELLIJ_BRIDGE, which createOSGi
 * registers in the framework so bundles can fetch IDE singletons through it.
 */
package com.crashlytics.tools.intellij;

import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;
import com.intellij.ide.FrameStateManager;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

public interface PluginServices
{
    /**
     * Holds no state; each method does the IDE's static lookup at call time, with no caching.
     */
    public static final IntelliJBridge INTELLIJ_BRIDGE = new IntelliJBridge()
    {
        public ApplicationInfo getApplicationInfo()
        {
            return ApplicationInfo.getInstance();
        }

        public Logger getIntelliJLogger()
        {
            // Every caller gets the same fixed logger category, not a class-based one.
            return Logger.getInstance("Crashlytics");
        }

        public IdeaPluginDescriptor getIdeaPlugin(String pluginId)
        {
            // Null when no plugin with that id is installed; initComponent relies on the same
            // lookup to tell the two ids apart.
            return PluginManager.getPlugin(PluginId.getId(pluginId));
        }

        public PropertiesComponent getPropertiesComponent()
        {
            return PropertiesComponent.getInstance();
        }

        public ToolWindowManagerEx getToolWindowManagerExFor(Project project)
        {
            return ToolWindowManagerEx.getInstanceEx(project);
        }

        public ProjectManager getProjectManager()
        {
            return ProjectManager.getInstance();
        }

        public FrameStateManager getFrameStateManager()
        {
            return FrameStateManager.getInstance();
        }
    };

    /**
     * Null until a bridge service is bound, and again after its components are unloaded.
     */
    CrashlyticsBridge getCrashlyticsBridge();
    /**
     * Stops the hosting OSGi framework.
     */
    void stop();

}
