/*
 * Holds the six locations of an Android project's files, set once in the constructor and read back
 * through getters; nothing here touches the file system.
 */
package com.crashlytics.tools.android.project;

import java.io.File;

/**
 * Where the files of an Android project are, before any of them is read.
 */
public class AndroidProjectStructure {
    private final File _projectRootDir;
    private final File _manifestFile;
    private final File _resourceDir;
    private final File _assetsDir;
    private final File _projectDataPath;
    private final File _propertyFile;

    /**
     * Values are kept as given, with no null or existence check. All six parameters are File, so
     * swapping two still compiles but sends the getters to the wrong paths.
     */
    public AndroidProjectStructure(File projectRootDir, File manifestFile, File resourceDir,
                                   File assetsDir, File projectDataPath, File propertyFile) {
        _projectRootDir = projectRootDir;
        _manifestFile = manifestFile;
        _resourceDir = resourceDir;
        _assetsDir = assetsDir;
        _projectDataPath = projectDataPath;
        _propertyFile = propertyFile;
    }

    public File getProjectRootDir() {
        return _projectRootDir;
    }

    public File getManifestFile() {
        return _manifestFile;
    }

    public File getResourceDir() {
        return _resourceDir;
    }

    public File getAssetsDir() {
        return _assetsDir;
    }

    public File getProjectDataPath() {
        return _projectDataPath;
    }

    public File getPropertyFile() {
        return _propertyFile;
    }
}
