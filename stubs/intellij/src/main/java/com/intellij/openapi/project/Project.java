/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.project;

/** An open project of the stand-in host, known by its name. */
public class Project {
  private final String _name;

  public Project(String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }
}
