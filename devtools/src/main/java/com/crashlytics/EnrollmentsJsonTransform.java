package com.crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Turns an organization's enrollments JSON into the map that Organization keeps.
 */
public class EnrollmentsJsonTransform {

  /**
   * Null input gives null, which Organization keeps as "no enrollments". Values are kept as
   * json-simple parsed them.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> createEnrollmentsFrom(JSONObject enrollmentsJson) {
    if (enrollmentsJson == null) return null;
    return new HashMap<String, Object>(enrollmentsJson);
  }
}
