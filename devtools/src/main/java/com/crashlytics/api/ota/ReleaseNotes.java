package com.crashlytics.api.ota;

/**
 * The notes that testers see with a release.
 */
public class ReleaseNotes {
  private final String _notes;

  public ReleaseNotes(String notes) {
    _notes = notes;
  }

  public String getNotes() {
    return _notes;
  }

  @Override
  public String toString() {
    return _notes;
  }
}
