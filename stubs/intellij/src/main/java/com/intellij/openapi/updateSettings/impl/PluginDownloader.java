/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches a plug-in file into the folder given by the system property ide.pluginsToInstall (a
 * temporary folder by default), where the host would install it on restart.
 */
public class PluginDownloader {
  /** The file the last install put in place. */
  public static volatile File installed;

  private final String _pluginId;
  private final String _url;
  private final String _version;
  private File _downloaded;

  public PluginDownloader(String pluginId, String url, String version) {
    _pluginId = pluginId;
    _url = url;
    _version = version;
  }

  public boolean prepareToInstall(ProgressIndicator indicator) throws IOException {
    File dir = new File(System.getProperty("ide.pluginsToInstall", System.getProperty("java.io.tmpdir") + "/ide-plugins"));
    dir.mkdirs();
    _downloaded = new File(dir, _pluginId + "-" + _version + ".jar");
    InputStream in = new URL(_url).openStream();
    try {
      Files.copy(in, _downloaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      in.close();
    }
    return _downloaded.length() > 0;
  }

  public void install() {
    installed = _downloaded;
    System.out.println("[IDE] plug-in " + _pluginId + " " + _version + " installed from " + _downloaded);
  }
}
