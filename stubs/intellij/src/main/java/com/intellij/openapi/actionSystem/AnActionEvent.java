/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

/** An action fired in a project, with the presentation that update() fills in. */
public class AnActionEvent {
  private final Project _project;
  private final Presentation _presentation = new Presentation();

  public AnActionEvent(Project project) {
    _project = project;
  }

  public Project getProject() {
    return _project;
  }

  public Presentation getPresentation() {
    return _presentation;
  }
}
