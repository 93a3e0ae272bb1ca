/*
 * Holds a release's bundle id, versions and counts in final public fields, stored as passed.
 */
package com.crashlytics.api.ota;

/**
 * One release of an app: its versions and how many people it reached.
 */
public class ReleaseSummary {
  public final String bundleId;
  public final String displayVersion;
  public final String buildVersion;
  /**
   * People the release went to, or testers with access when built by the access transform; missing
   * counts arrive as 0.
   */
  public final long peopleCount;
  public final long testerWithInstallCount;

  public ReleaseSummary(String bundleId, String displayVersion, String buildVersion,
                        long peopleCount, long testerWithInstallCount) {
    this.bundleId = bundleId;
    this.displayVersion = displayVersion;
    this.buildVersion = buildVersion;
    this.peopleCount = peopleCount;
    this.testerWithInstallCount = testerWithInstallCount;
  }

  public long getPeopleCount() {
    return peopleCount;
  }

  @Override
  public String toString() {
    // Null parts print as "null".
    return bundleId + " " + displayVersion + " (" + buildVersion + ")";
  }
}
