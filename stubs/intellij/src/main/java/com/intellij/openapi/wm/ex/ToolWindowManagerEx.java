/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** The tool windows of one project. */
public class ToolWindowManagerEx {
  private static final Map<Project, ToolWindowManagerEx> MANAGERS = new WeakHashMap<Project, ToolWindowManagerEx>();

  private final Map<String, ToolWindow> _windows = new ConcurrentHashMap<String, ToolWindow>();

  public static synchronized ToolWindowManagerEx getInstanceEx(Project project) {
    ToolWindowManagerEx manager = MANAGERS.get(project);
    if (manager == null) {
      manager = new ToolWindowManagerEx();
      MANAGERS.put(project, manager);
    }
    return manager;
  }

  public ToolWindow getToolWindow(String id) {
    return _windows.get(id);
  }

  public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor) {
    ToolWindow window = new ToolWindow();
    _windows.put(id, window);
    return window;
  }
}
