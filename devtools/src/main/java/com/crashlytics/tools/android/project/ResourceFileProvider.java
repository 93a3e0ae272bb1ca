/*
 * Gives the layout file's path, an editable Code view of it, and a byte stream of it.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.FileCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A layout resource file on disk.
 */
public class ResourceFileProvider implements ResourceProvider {
  private final File _resourceFile;

  public ResourceFileProvider(File resourceFile) {
    _resourceFile = resourceFile;
  }

  @Override
  public File getResourceFile() {
    return _resourceFile;
  }

  @Override
  public Code getResourceCode() {
    // Each call makes a new FileCode over the same file.
    return new FileCode(_resourceFile);
  }

  @Override
  public InputStream getResourceStream() throws IOException {
    // Opens a new stream on every call, which the caller must close; a missing file throws
    // FileNotFoundException.
    return new FileInputStream(_resourceFile);
  }
}
