/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.ide.plugins;

import java.io.File;

public interface IdeaPluginDescriptor {
  String getName();

  String getVersion();

  /** The folder the plug-in is installed in. */
  File getPath();
}
