package com.crashlytics.api.ota;

/**
 * An entry that can be picked for a distribution: a person or a group.
 */
public interface DistributionSelectableItem {
  String getIdentifier();

  boolean isExpandable();

  boolean isSelected();

  boolean isTester();

  boolean isGroup();
}
