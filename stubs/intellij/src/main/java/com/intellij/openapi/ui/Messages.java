/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.ui;

import javax.swing.Icon;

/** Prints a dialog and answers with the option the host chose beforehand (Cancel, index 2, by default). */
public class Messages {
  public static volatile int answer = 2;
  public static volatile String lastDialog;

  public static int showDialog(String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    lastDialog = title + ": " + message;
    System.out.println("[IDE] dialog " + lastDialog + " " + java.util.Arrays.asList(options) + " -> " + options[answer]);
    return answer;
  }

  public static Icon getQuestionIcon() {
    return null;
  }
}
