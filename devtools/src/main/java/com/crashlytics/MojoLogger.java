/*
 * Adapts DeveloperTools logging to a Maven goal by sending each debug, info, warning and error
 * call to the goal's current Maven log.
 */
package com.crashlytics;

import com.crashlytics.tools.android.log.CrashlyticsLogger;

import org.apache.maven.plugin.Mojo;

class MojoLogger implements CrashlyticsLogger {
  private Mojo _mojo;

  public MojoLogger(Mojo mojo) {
    _mojo = mojo;
  }

  public void logD(String msg) {
    _mojo.getLog().debug(msg);
  }

  public void logI(String msg) {
    _mojo.getLog().info(msg);
  }

  public void logW(String msg, Throwable t) {
    _mojo.getLog().warn(msg, t);
  }

  public void logE(String msg, Throwable t) {
    _mojo.getLog().error(msg, t);
  }
}
