package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.onboard.Code;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A layout resource file, as ResourceOnboarder reads and edits it. Each getResourceStream call
 * opens a new stream from the start of the file.
 */
public interface ResourceProvider {
  File getResourceFile();

  Code getResourceCode();

  InputStream getResourceStream() throws IOException;
}
