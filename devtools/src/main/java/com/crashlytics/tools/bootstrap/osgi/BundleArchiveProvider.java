package com.crashlytics.tools.bootstrap.osgi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives a zip holding the bundles to load; every call opens a new stream.
 */
public interface BundleArchiveProvider
{
    InputStream getBundleArchive() throws IOException;
}
