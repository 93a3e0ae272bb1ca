/*
 * Maps a URL scheme to the names of the JVM system properties that hold proxy host, user, password
 * and port for that scheme. The getters read those properties each time they are called, so later
 * System.setProperty changes are picked up. Other carries no property names, and every getter on
 * it returns null.
 */
package com.crashlytics.api.net.proxy;

import java.net.URL;

import org.apache.http.client.methods.HttpRequestBase;

public enum ProtocolScheme {
  HTTP ("http.proxyHost",  "http.proxyUser",  "http.proxyPassword",  "http.proxyPort"),
  HTTPS("https.proxyHost", "https.proxyUser", "https.proxyPassword", "https.proxyPort"),
  Other(null, null, null, null);

  private String _proxyHostProp;
  private String _proxyUserProp;
  private String _proxyPasswordProp;
  private String _proxyPortProp;

  ProtocolScheme(String proxyHostProp, String proxyUserProp, String proxyPasswordProp, String proxyPortProp) {
    this._proxyHostProp = proxyHostProp;
    this._proxyUserProp = proxyUserProp;
    this._proxyPasswordProp = proxyPasswordProp;
    this._proxyPortProp = proxyPortProp;
  }

  public static ProtocolScheme getType(HttpRequestBase request) {
    return getType(request.getURI().getScheme());
  }

  public static ProtocolScheme getType(URL url) {
    return getType(url.getProtocol());
  }

  /**
   * Matching ignores case, so "Https" gives HTTPS, while any other scheme such as "ftp" gives
   * Other. A null string throws NullPointerException here.
   */
  public static ProtocolScheme getType(String protocolString) {
    if (protocolString.equalsIgnoreCase("HTTP")) {
      return HTTP;
    } else if (protocolString.equalsIgnoreCase("HTTPS")) {
      return HTTPS;
    } else {
      return Other;
    }
  }

  public String getHost() {
    // Returns null both for Other and when the property is not set.
    return (this._proxyHostProp == null) ? null : System.getProperty(this._proxyHostProp);
  }

  public String getUser() {
    return (this._proxyUserProp == null) ? null : System.getProperty(this._proxyUserProp);
  }

  public String getPassword() {
    return (this._proxyPasswordProp == null) ? null : System.getProperty(this._proxyPasswordProp);
  }

  public String getPort() {
    return (this._proxyPortProp == null) ? null : System.getProperty(this._proxyPortProp);
  }
}
