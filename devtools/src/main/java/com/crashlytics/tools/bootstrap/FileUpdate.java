/*
 * Pairs a downloaded update file with its version string. Both are stored as given and returned
 * unchanged, so the host can install the file and report its version.
 */
package com.crashlytics.tools.bootstrap;

import java.io.File;

/**
 * An update downloaded into a file.
 */
public class FileUpdate implements Update
{
    private final File _updateFile;
    private final String _updateVersion;

    public FileUpdate(File updateFile, String updateVersion)
    {
        _updateFile = updateFile;
        _updateVersion = updateVersion;
    }

    public File getUpdateFile()
    {
        return _updateFile;
    }

    public String getUpdateVersion()
    {
        return _updateVersion;
    }
}
