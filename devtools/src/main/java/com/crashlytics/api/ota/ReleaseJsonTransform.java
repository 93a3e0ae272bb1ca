/*
 * Builds Release objects from JSON in two forms. createReleaseFrom reads a single summary, the
 * authorized devices and the people. createAccessReleaseFrom reads an access summary, the people
 * and groups that carry counts. Each form delegates its parts to the summary, person and group
 * transforms created in the constructor.
 */
package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReleaseJsonTransform {
  /**
   * Constants
   */
  private static final String SUMMARY = "summary";
  private static final String AUTHORIZED_DEVICES = "authorized_devices";
  private static final String ENTRIES = "entries";
  private static final String GROUPS = "groups";

  private final ReleaseSummariesJsonTransform _releaseSummaryTransform;
  private final PersonJsonTransform _personTransform;
  private final PersonGroupJsonTransform _groupTransform;

  public ReleaseJsonTransform() {
    _releaseSummaryTransform = new ReleaseSummariesJsonTransform();
    _personTransform = new PersonJsonTransform();
    _groupTransform = new PersonGroupJsonTransform();
  }

  // === Public Operations ============================================================================================

  public Release createReleaseFrom(JSONObject releaseJson) {
    // A null release object returns null rather than an empty release.
    if (releaseJson == null) return null;
    JSONObject summaryJson = (JSONObject) releaseJson.get(SUMMARY);

    ReleaseSummary summary = _releaseSummaryTransform.createSingleReleaseSummaryFrom(summaryJson);

    JSONArray authDevicesJson = (JSONArray) releaseJson.get(AUTHORIZED_DEVICES);
    // JSONArray is a raw list, so it is passed on as a List<String> without checking its elements;
    // Release then copies it. A missing key gives an empty list.
    List<String> authorizedDevices = (authDevicesJson == null) ? new ArrayList<String>() : authDevicesJson;

    List<Person> people = createPeopleFrom(releaseJson);
    // This form has no groups, so Release gets an empty group list.
    return new Release(summary, authorizedDevices, people, Collections.<PersonGroup>emptyList());
  }

  public Release createAccessReleaseFrom(JSONObject releaseJson) {
    if (releaseJson == null) return null;
    JSONObject summaryJson = (JSONObject) releaseJson.get(SUMMARY);
    // The access form has no authorized devices and reads groups with their access and tester
    // counts.
    ReleaseSummary summary = _releaseSummaryTransform.createAccessReleaseSummaryFrom(summaryJson);
    List<Person> people = createPeopleFrom(releaseJson);
    List<PersonGroup> groups = createGroupsForReleaseFrom(releaseJson);
    return new Release(summary, Collections.<String>emptyList(), people, groups);
  }

  // === Class Operations =============================================================================================

  private List<Person> createPeopleFrom(JSONObject releaseJson) {
    // A missing "entries" key gives an empty list; a null element adds a null Person.
    List<Person> people = new ArrayList<Person>();
    JSONArray peopleJson = (JSONArray) releaseJson.get(ENTRIES);
    if (peopleJson != null) {
      for (Object personObj : peopleJson) {
        JSONObject personJson = (JSONObject) personObj;
        people.add(_personTransform.createPersonFrom(personJson));
      }
    }
    return people;
  }

  private List<PersonGroup> createGroupsForReleaseFrom(JSONObject releaseJson) {
    List<PersonGroup> groups = new ArrayList<PersonGroup>();
    JSONArray groupsJson = (JSONArray) releaseJson.get(GROUPS);
    if (groupsJson != null) {
      for (Object groupObj : groupsJson) {
        JSONObject groupJson = (JSONObject) groupObj;
        // The release form of each group is used here, so each group must carry both tester
        // counts.
        groups.add(_groupTransform.createGroupForReleaseFrom(groupJson));
      }
    }
    return groups;
  }
}
