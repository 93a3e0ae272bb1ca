package com.crashlytics.api.ota;

/**
 * A group of testers. The short form, as people JSON lists it, has no access or counts.
 */
public class PersonGroup {
  public final String id;
  public final String name;
  public final String access;
  public final int testerCount;
  public final int releaseTesterCount;

  public PersonGroup(String id, String name) {
    this(id, name, null, 0, 0);
  }

  public PersonGroup(String id, String name, String access, int testerCount, int releaseTesterCount) {
    this.id = id;
    this.name = name;
    this.access = access;
    this.testerCount = testerCount;
    this.releaseTesterCount = releaseTesterCount;
  }

  @Override
  public String toString() {
    return name;
  }
}
