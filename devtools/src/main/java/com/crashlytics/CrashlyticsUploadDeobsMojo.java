/*
 * Maven goal that calls the developer tools entry point three times on the current directory
 * (store the mapping, upload it, delete a strings file) and sends the tool's log output to the
 * Maven build log.
 */
package com.crashlytics;

import com.crashlytics.tools.android.DeveloperTools;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

public class CrashlyticsUploadDeobsMojo extends AbstractMojo {

  /**
   * Path of the mapping file passed after -storeDeobs; nothing in this class assigns it.
   */
  private String mapping_location;

  public void execute() throws MojoExecutionException {
    getLog().info("Crashlytics - UploadDeobs ");

    String args[] = {
      "-projectPath",
      ".",
      "-storeDeobs",
      this.mapping_location,
      "-obfuscator",
      "proguard",
      "-obVer",
      "4.7",
      "-verbose"};

    DeveloperTools.setLogger(new myLogger());
    DeveloperTools.main(args);

    args = new String[]{"-projectPath", ".", "-uploadDeobs", "-verbose"};
    DeveloperTools.main(args);

    args = new String[]{"-projectPath", ".", "-deleteStringsFile", "-verbose"};
    DeveloperTools.main(args);
  }

  /**
   * Inner, non-static class, so each method can reach the enclosing mojo's getLog().
   */
  class myLogger implements DeveloperTools.Logger {
    public void logD(String msg) {
      getLog().debug(msg);
    }

    public void logI(String msg) {
      getLog().info(msg);
    }

    public void logW(String msg, Throwable throwable) {
      getLog().warn(msg, throwable);
    }

    public void logE(String msg, Throwable throwable) {
      getLog().error(msg, throwable);
    }
  }

}
