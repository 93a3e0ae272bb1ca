/*
 * Holds one app record read from JSON; each field is final and set once, and @SerializedName maps
 * the snake_case keys to the camelCase fields.
 */
package com.crashlytics.api;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class TwitterApp {
  public final String name;
  public final Long id;
  @SerializedName("is_active")
  public final boolean isActive;
  @SerializedName("client_application_image_url")
  public final URL clientApplicationImageUrl;
  @SerializedName("created_at")
  public final String createdAt;
  @SerializedName("updated_at")
  public final String updatedAt;

  public TwitterApp(String name, Long id, boolean isActive,
      URL clientApplicationImageUrl, String createdAt, String updatedAt) {
    this.name = name;
    this.id = id;
    this.isActive = isActive;
    this.clientApplicationImageUrl = clientApplicationImageUrl;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
  }

  /** For Gson */
  public TwitterApp() {
    // Gson fills the fields after this runs, so a reply with no id key leaves id as 0 rather than
    // null.
    this(null, Long.valueOf(0), false, null, null, null);
  }
}
