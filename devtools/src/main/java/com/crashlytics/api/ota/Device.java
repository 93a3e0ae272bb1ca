/*
 * Copies a device's identifier and name out of its JSON object into final fields; a missing key
 * leaves null, and toString returns the name.
 */
package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

/**
 * A tester's device, as people JSON lists it.
 */
public class Device {
  private static final String IDENTIFIER = "identifier";
  private static final String NAME = "name";

  public final String identifier;
  public final String name;

  public Device(JSONObject deviceJson) {
    identifier = (String) deviceJson.get(IDENTIFIER);
    name = (String) deviceJson.get(NAME);
  }

  @Override
  public String toString() {
    return name;
  }
}
