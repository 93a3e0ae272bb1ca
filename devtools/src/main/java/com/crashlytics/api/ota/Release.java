/*
 * Holds one release: its summary, authorized device ids, people and groups, each list copied into
 * an unmodifiable one. The counts combine the people list with totals kept in the summary.
 */
package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Release {
  /**
   * Summary
   * Authorized devices
   * Entries
   */
  public final ReleaseSummary summary;
  public final List<String> authorizedDevices;
  public final List<Person> people;
  public final List<PersonGroup> groups;

  public Release(ReleaseSummary summary, List<String> authorizedDevices, List<Person> entries, List<PersonGroup> groups) {
    this.summary = summary;
    // Each list is copied into an unmodifiable wrapper, so a null argument throws
    // NullPointerException and later changes by the caller are not seen.
    this.authorizedDevices = Collections.unmodifiableList(new ArrayList<String>(authorizedDevices));
    this.people = Collections.unmodifiableList(new ArrayList<Person>(entries));
    this.groups = Collections.unmodifiableList(new ArrayList<PersonGroup>(groups));
  }

  public long getPeopleCount() {
    return summary.getPeopleCount();
  }

  /**
   * Adds people whose overall status is "accepted" to the summary's install count; for example,
   * three accepted people plus two installs gives 5.
   */
  public long getAcceptedCount() {
    long count = 0;
    for (Person p : people) {
      count += p.isStatusAccepted() ? 1 : 0;
    }
    return count + getInstalledCount();
  }

  public long getInstalledCount() {
    return summary.testerWithInstallCount;
  }
}
