/*
 * Checked failure of an onboarding step, carrying a message and, through the second constructor,
 * the cause.
 */
package com.crashlytics.tools.android.onboard;

public class OnboardException extends Exception {
  public OnboardException(String message) {
    super(message);
  }

  public OnboardException(String message, Throwable cause) {
    super(message, cause);
  }
}
