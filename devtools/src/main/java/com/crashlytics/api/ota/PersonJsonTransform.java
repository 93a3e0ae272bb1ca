/*
 * Turns a JSON person object into a Person, reading scalar fields by key and delegating events,
 * devices, groups and the invitation to private helpers. Absent arrays become empty lists, while
 * absent objects and scalars stay null. Groups are built in their plain id-and-name form through a
 * shared PersonGroupJsonTransform.
 */
package com.crashlytics.api.ota;

import com.crashlytics.api.ApiUtils;
import com.crashlytics.tools.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PersonJsonTransform {
  /**
   * Constants
   */
  private static final String ID = "id";
  private static final String EMAIL_STATUS = "email_status";
  private static final String INVITATION_ID = "invitation_id";
  private static final String OVERALL_STATUS_MODIFIED_AT = "overall_status_modified_at";
  private static final String EMAIL = "email";
  private static final String EVENTS = "events";
  private static final String NAME = "name";
  private static final String OVERALL_STATUS = "overall_status";
  private static final String DEVICES = "devices";
  private static final String INVITATION = "invitation";
  private static final String ACCESS = "access";
  private static final String GROUPS = "groups";

  // For invitations and events
  private static final String STATUS = "status";
  private static final String MODIFIED_AT = "modified_at";
  private static final String EVENT = "event";
  private static final String EVENT_AT = "event_at";
  private static final String BUILD_INSTANCE_ID = "build_instance_id";

  private final PersonGroupJsonTransform _groupTransform;

  public PersonJsonTransform() {
    _groupTransform = new PersonGroupJsonTransform();
  }

  // === Public Operations ============================================================================================

  public Person createPersonFrom(JSONObject personJson) {
    if (personJson == null) return null;
    String testerId = NumberUtils.toString((Long) personJson.get(ID));
    String emailStatus = (String) personJson.get(EMAIL_STATUS);
    String invitationId = NumberUtils.toString((Long) personJson.get(INVITATION_ID));
    Date overallStatusModifiedAt = null;
    // The status time arrives as seconds since the epoch; when the key is absent the date stays
    // null.
    Long modifiedAtSecs = (Long) personJson.get(OVERALL_STATUS_MODIFIED_AT);
    if (modifiedAtSecs != null) overallStatusModifiedAt = ApiUtils.dateFromEpochSeconds(modifiedAtSecs);
    String email = (String) personJson.get(EMAIL);
    List<PersonEvent> events = new ArrayList<PersonEvent>();

    // Each element must be a JSON object or the cast throws ClassCastException; a null element
    // becomes a null event in the list.
    JSONArray eventsJson = (JSONArray) personJson.get(EVENTS);
    if (eventsJson != null) {
      for (Object obj : eventsJson) {
        JSONObject eventJson = (JSONObject) obj;
        events.add(createPersonEventFrom(eventJson));
      }
    }

    String name = (String) personJson.get(NAME);
    String overallStatus = (String) personJson.get(OVERALL_STATUS);
    String access = (String) personJson.get(ACCESS);
    // Missing devices or groups arrays become empty lists, so Person can copy them and
    // isExpandable can test them.
    List<Device> devices = createDevicesFrom((JSONArray) personJson.get(DEVICES));
    List<PersonGroup> groups = createGroupsFrom((JSONArray) personJson.get(GROUPS));
    // A missing invitation object gives a null invitation on the Person.
    PersonInvitation invitation = createPersonInvitationFrom((JSONObject) personJson.get(INVITATION));
    return new Person(testerId, emailStatus, invitationId, overallStatusModifiedAt, email, events, name,
        overallStatus, devices, invitation, access, groups);
  }

  // === Class Operations =============================================================================================

  private List<Device> createDevicesFrom(JSONArray jsonDevices) {
    if (jsonDevices == null) return Collections.<Device> emptyList();
    // Sized to the array so the list never has to grow while it is filled.
    List<Device> devices = new ArrayList<Device>(jsonDevices.size());
    for (Object obj : jsonDevices) {
      JSONObject deviceJson = (JSONObject) obj;
      devices.add(new Device(deviceJson));
    }
    return devices;
  }

  private List<PersonGroup> createGroupsFrom(JSONArray jsonGroups) {
    if (jsonGroups == null)
      return Collections.<PersonGroup> emptyList();
    List<PersonGroup> groups = new ArrayList<PersonGroup>(jsonGroups.size());
    for (Object obj : jsonGroups) {
      JSONObject groupJson = (JSONObject) obj;
      // Only id and name are read here; access and counts come from the release form used
      // elsewhere.
      groups.add(_groupTransform.createGroupFrom(groupJson));
    }
    return groups;
  }

  private PersonEvent createPersonEventFrom(JSONObject jsonObject) {
    if (jsonObject == null) return null;
    String event = (String) jsonObject.get(EVENT);
    Date eventAt = ApiUtils.dateFromEpochSeconds((Long) jsonObject.get(EVENT_AT));
    String buildInstanceId = (String) jsonObject.get(BUILD_INSTANCE_ID);
    return new PersonEvent(event, eventAt, buildInstanceId);
  }

  private PersonInvitation createPersonInvitationFrom(JSONObject jsonObject) {
    if (jsonObject == null) return null;
    // The invitation id is unboxed, so it must be present whenever an invitation object is.
    long id = (Long) jsonObject.get(ID);
    String status = (String) jsonObject.get(STATUS);
    Date modifiedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObject.get(MODIFIED_AT));
    return new PersonInvitation(id, status, modifiedAt);
  }
}
