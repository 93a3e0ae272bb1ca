package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.onboard.Code;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to one AndroidManifest.xml. Each getManifestStream call opens a new stream from
 * the start, which the caller closes.
 */
public interface ManifestProvider {
    File getManifestFile();

    ManifestData getManifestData() throws IOException;

    Code getManifestCode();

    InputStream getManifestStream() throws IOException;

    String getManifestString() throws IOException;
}
