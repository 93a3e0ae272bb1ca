package com.crashlytics.api.ota;

import java.util.Date;

/**
 * Something a tester did, such as an install, with the build it concerned.
 */
public class PersonEvent {
  public final String event;
  public final Date eventAt;
  public final String buildInstanceId;

  public PersonEvent(String event, Date eventAt, String buildInstanceId) {
    this.event = event;
    this.eventAt = eventAt;
    this.buildInstanceId = buildInstanceId;
  }
}
