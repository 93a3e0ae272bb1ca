package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builds ReleaseSummary objects from release JSON. The plain form counts the people the release
 * went to; the access form counts the testers that have access to it.
 */
public class ReleaseSummariesJsonTransform {
  private static final String BUNDLE_ID = "bundle_identifier";
  private static final String DISPLAY_VERSION = "display_version";
  private static final String BUILD_VERSION = "build_version";
  private static final String PEOPLE_COUNT = "people_count";
  private static final String TESTER_COUNT = "tester_count";
  private static final String TESTER_WITH_INSTALL_COUNT = "tester_with_install_count";

  public List<ReleaseSummary> createReleaseSummariesFrom(JSONArray summariesJson) {
    List<ReleaseSummary> summaries = new ArrayList<ReleaseSummary>();
    for (Object summaryJson : summariesJson) {
      summaries.add(createSingleReleaseSummaryFrom((JSONObject) summaryJson));
    }
    return summaries;
  }

  public ReleaseSummary createSingleReleaseSummaryFrom(JSONObject summaryJson) {
    return createFrom(summaryJson, PEOPLE_COUNT);
  }

  public ReleaseSummary createAccessReleaseSummaryFrom(JSONObject summaryJson) {
    return createFrom(summaryJson, TESTER_COUNT);
  }

  /**
   * Null input gives null; a missing count reads as 0.
   */
  private ReleaseSummary createFrom(JSONObject summaryJson, String peopleCountKey) {
    if (summaryJson == null) return null;
    return new ReleaseSummary((String) summaryJson.get(BUNDLE_ID),
        (String) summaryJson.get(DISPLAY_VERSION),
        (String) summaryJson.get(BUILD_VERSION),
        count(summaryJson, peopleCountKey),
        count(summaryJson, TESTER_WITH_INSTALL_COUNT));
  }

  private static long count(JSONObject json, String key) {
    Number value = (Number) json.get(key);
    return value == null ? 0 : value.longValue();
  }
}
