/*
 * Holds an invitation's numeric id, status text and modification time in final public fields,
 * stored as passed without checks.
 */
package com.crashlytics.api.ota;

import java.util.Date;

public class PersonInvitation {
  public final long id;
  public final String status;
  public final Date modifiedAt;

  public PersonInvitation(long id, String status, Date modifiedAt) {
    this.id = id;
    this.status = status;
    this.modifiedAt = modifiedAt;
  }
}
