package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Reads and writes the build id in a project's resource file.
 */
public interface ResourceManager {
  boolean fileExists();

  void createEmptyResourceFile() throws IOException;

  void removeBuildResource();

  /**
   * Writes a new random build id into the existing file and returns it.
   */
  UUID updateBuildId();

  /**
   * @return the current build id, or null when there is none
   */
  UUID getBuildId() throws IOException;

  File getResourceFile();
}
