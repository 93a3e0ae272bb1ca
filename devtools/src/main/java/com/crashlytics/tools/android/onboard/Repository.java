/*
 * Immutable url with optional credentials, rendered as a Gradle repository entry.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleUtils;

/**
 * A Maven repository that build.gradle names. One with credentials is written with the
 * gradle.properties names that AndroidGradlePropertiesOnboarder sets, so the secrets stay out of
 * build.gradle.
 */
public class Repository {
  private final String _url;
  private final String _username;
  private final String _password;

  public Repository(String url) {
    // A null username selects the one-line form in getGradleRepositoryString.
    this(url, null, null);
  }

  public Repository(String url, String username, String password) {
    _url = url;
    _username = username;
    _password = password;
  }

  public String getUrl() {
    return _url;
  }

  public String getUsername() {
    return _username;
  }

  public String getPassword() {
    return _password;
  }

  public String getGradleRepositoryString(String lineSeparator) {
    // The form is chosen on the username alone, so a password set without a username is ignored.
    // For example, new Repository("u") gives maven { url 'u' }. With a username, neither the url
    // nor the password held here is written. The block names the TWITTERSDK_REPOSITORY_*
    // properties instead, nested one and two levels with GradleUtils.getTabs and split with the
    // given line separator.
    if (_username == null) {
      return "maven { url '" + _url + "' }";
    }
    return "maven {" + lineSeparator
        + GradleUtils.getTabs(1) + "url TWITTERSDK_REPOSITORY_URL" + lineSeparator
        + GradleUtils.getTabs(1) + "credentials {" + lineSeparator
        + GradleUtils.getTabs(2) + "username TWITTERSDK_REPOSITORY_USER" + lineSeparator
        + GradleUtils.getTabs(2) + "password TWITTERSDK_REPOSITORY_PASSWORD" + lineSeparator
        + GradleUtils.getTabs(1) + "}" + lineSeparator
        + "}";
  }
}
