/*
 * A single interface through which the bundles obtain IDE-wide services. Only the tool window
 * lookup depends on a particular project.
 */
package com.crashlytics.tools.intellij.api;

import com.intellij.ide.FrameStateManager;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

/**
 * The IDE services that the plug-in's bundles reach through the OSGi service registry.
 */
public interface IntelliJBridge
{
    ApplicationInfo getApplicationInfo();

    Logger getIntelliJLogger();

    /**
     * Looks up an installed plug-in's descriptor by its plug-in id string.
     */
    IdeaPluginDescriptor getIdeaPlugin(String pluginId);

    PropertiesComponent getPropertiesComponent();

    /**
     * Tool windows belong to a project, so this takes the project whose manager is wanted.
     */
    ToolWindowManagerEx getToolWindowManagerExFor(Project project);

    ProjectManager getProjectManager();

    FrameStateManager getFrameStateManager();
}
