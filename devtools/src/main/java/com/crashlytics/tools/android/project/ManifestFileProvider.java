package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.FileCode;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A manifest on disk. Its data is read afresh on every call, so edits to the file are seen;
 * string and icon references resolve against the res folder beside it.
 */
public class ManifestFileProvider implements ManifestProvider {
    private final File _manifestFile;

    public ManifestFileProvider(File manifestFile) {
        _manifestFile = manifestFile;
    }

    @Override
    public File getManifestFile() {
        return _manifestFile;
    }

    @Override
    public ManifestData getManifestData() throws IOException {
        return DefaultManifestData.createManifest(this, new File(_manifestFile.getAbsoluteFile().getParentFile(), "res"));
    }

    @Override
    public Code getManifestCode() {
        return new FileCode(_manifestFile);
    }

    @Override
    public InputStream getManifestStream() throws IOException {
        return new FileInputStream(_manifestFile);
    }

    @Override
    public String getManifestString() throws IOException {
        return FileUtils.fileToString(_manifestFile);
    }
}
