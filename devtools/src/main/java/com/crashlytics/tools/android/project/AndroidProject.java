package com.crashlytics.tools.android.project;

import java.io.File;

/**
 * An Android project as the tool sees it: its files, its manifest data and the values that the
 * manifest or properties give.
 */
public interface AndroidProject {
    boolean isModulesEnabled();

    File getManifestFile();

    ManifestData getManifestData();

    File getLauncherIcon();

    /**
     * The project's folder under the tool's data root, where stored mapping files wait.
     */
    File getDataDirectory();

    /**
     * The build-id resource file; it need not exist.
     */
    File getResourceFile();

    File getRootPath();

    File getAssetsDir();

    String getApiKey();

    File getPropertiesPath();

    String getProjectType();

    String getBuildSecret();

    String getPackageName();

    String getApplicationName();

    File getIcon();
}
