/*
 * Models a tester or invitee entry that can be selected in a distribution list. Its selection
 * starts true only when access is "enabled", can then be set directly, and is forced on while at
 * least one group locks it. getIdentifier uses the tester id when there is one and falls back to
 * the email. Events and devices are copied into unmodifiable lists, while groups is stored as the
 * list that was passed in.
 */
package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Person implements DistributionSelectableItem {
  /**
   * Constants
   */
  private static final String ACCEPTED = "accepted";
  private static final String ENABLED = "enabled";

  public final String testerId;
  public final String emailStatus;
  public final String invitationId;
  public final Date overallStatusModifiedAt;
  public final String email;
  public final List<PersonEvent> events;
  public final String name;
  public final String overallStatus;
  public final List<Device> devices;
  public final PersonInvitation invitation;
  public final List<PersonGroup> groups;
  private String _access;
  private boolean _selected;
  /**
   * Groups that currently force this person to be selected. As a set, adding the same group twice
   * counts once, and removing one group leaves the locks held by other groups in place.
   */
  private Set<PersonGroup> _lockedByGroups = new LinkedHashSet<PersonGroup>();

  /**
   * An email-only entry: no tester id, so isTester is false, an empty name, and access "enabled",
   * so it starts out selected.
   */
  public Person(String email) {
    this(null, null, null, null, email, Collections.<PersonEvent> emptyList(), "", null,
        Collections.<Device> emptyList(), null, ENABLED, Collections.<PersonGroup> emptyList());
  }

  public Person(String firstName, String lastName, String email) {
    this(null, null, null, null, email, Collections.<PersonEvent> emptyList(), firstName + " "
        + lastName, null, Collections.<Device> emptyList(), null, ENABLED,
        Collections.<PersonGroup> emptyList());
  }

  public Person(String testerId,
                String emailStatus,
                String invitationId,
                Date overallStatusModifiedAt,
                String email,
                List<PersonEvent> events,
                String name,
                String overallStatus,
                List<Device> devices,
                PersonInvitation invitation,
                String access,
                List<PersonGroup> groups) {
    this.testerId = testerId;
    this.emailStatus = emailStatus;
    this.invitationId = invitationId;
    this.overallStatusModifiedAt = overallStatusModifiedAt;
    this.email = email;
    // Copying protects these lists from later changes to the caller's lists; a null events or
    // devices argument throws NullPointerException here.
    this.events = Collections.unmodifiableList(new ArrayList<PersonEvent>(events));
    this.name = name;
    this.overallStatus = overallStatus;
    this.devices = Collections.unmodifiableList(new ArrayList<Device>(devices));
    this.invitation = invitation;
    this.groups = groups;

    _access = access;
    // Initial selection follows access, so "enabled" starts selected and any other value,
    // including null, starts unselected.
    _selected = isAccessEnabled();
  }

  // === Implements DistributionSelectableItem ========================================================================

  @Override
  public String getIdentifier() {
    // A person who has not yet become a tester is identified by email instead of tester id.
    return isTester() ? testerId : email;
  }

  // === Public Operations ============================================================================================

  public void addLockedByGroup(PersonGroup group) {
    if (group == null)
      throw new NullPointerException("group must not be null");
    _lockedByGroups.add(group);
  }

  public void removeLockedByGroup(PersonGroup group) {
    if (group == null)
      throw new NullPointerException("group must not be null");
    _lockedByGroups.remove(group);
  }

  // === Public Properties ============================================================================================

  @Override
  public boolean isExpandable() {
    // Expandable when there is at least one device or group to show beneath the person.
    return !devices.isEmpty() || !groups.isEmpty();
  }

  public boolean isLocked() {
    return !_lockedByGroups.isEmpty();
  }

  @Override
  public boolean isSelected() {
    // A lock overrides the flag, so setSelected(false) has no visible effect until every locking
    // group has been removed.
    return _selected || isLocked();
  }

  public void setSelected(boolean selected) {
    _selected = selected;
  }

  public String getAccess() {
    return _access;
  }

  /**
   * Changing access does not update the selection flag; only the constructor derives selection
   * from access.
   */
  public void setAccess(String access) {
    if (access == null)
      throw new NullPointerException("access must not be null");
    _access = access;
  }

  @Override
  public boolean isTester() {
    return testerId != null;
  }

  @Override
  public boolean isGroup() {
    return false;
  }

  public boolean isAccessEnabled() {
    return ENABLED.equals(_access);
  }

  public boolean isStatusAccepted() {
    return ACCEPTED.equals(overallStatus);
  }

  // === Package Properties ===========================================================================================

  String getNameForComparison() {
    // Lower-cased with the default locale, and a null name compares as the empty string.
    return name == null ? "" : name.toLowerCase();
  }

  String getEmailForComparison() {
    return email == null ? "" : email.toLowerCase();
  }
}
