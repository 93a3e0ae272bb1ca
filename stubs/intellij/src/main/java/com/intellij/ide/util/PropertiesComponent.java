/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.ide.util;

public class PropertiesComponent {
  private static final PropertiesComponent INSTANCE = new PropertiesComponent();

  public static PropertiesComponent getInstance() {
    return INSTANCE;
  }
}
