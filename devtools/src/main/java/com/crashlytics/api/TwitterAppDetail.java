/*
 * Holds the same app record as TwitterApp plus the app's secret and consumer key, read from JSON
 * through the no-argument constructor, with @SerializedName mapping snake_case keys to fields.
 */
package com.crashlytics.api;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class TwitterAppDetail {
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
  public final String secret;
  @SerializedName("consumer_key")
  public final String consumerKey;

  public TwitterAppDetail(String name, Long id, boolean isActive,
      URL clientApplicationImageUrl, String createdAt, String updatedAt,
      String secret, String consumerKey) {
    this.name = name;
    this.id = id;
    this.isActive = isActive;
    this.clientApplicationImageUrl = clientApplicationImageUrl;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.secret = secret;
    this.consumerKey = consumerKey;
  }

  /** For Gson */
  public TwitterAppDetail() {
    // Only id gets a non-null start value, 0; every other reference field stays null unless its
    // JSON key is present.
    this(null, Long.valueOf(0), false, null, null, null, null, null);
  }
}
