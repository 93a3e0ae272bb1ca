/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The installed plug-ins; the stand-in host registers them. */
public class PluginManager {
  private static final Map<String, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<String, IdeaPluginDescriptor>();

  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    return PLUGINS.get(id.getIdString());
  }

  public static void register(String id, IdeaPluginDescriptor descriptor) {
    PLUGINS.put(id, descriptor);
  }

  public static void unregister(String id) {
    PLUGINS.remove(id);
  }
}
