/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.extensions;

public final class PluginId {
  private final String _id;

  private PluginId(String id) {
    _id = id;
  }

  public static PluginId getId(String id) {
    return new PluginId(id);
  }

  public String getIdString() {
    return _id;
  }
}
