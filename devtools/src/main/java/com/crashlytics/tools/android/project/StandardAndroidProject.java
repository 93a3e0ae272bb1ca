/*
 * Holds the resolved paths and settings of an Android project, built by
 * StandardAndroidProjectFactory from properties and manifest data. Nearly all state is final and
 * returned as given. The only mutable field is the flag that makes getDataDirectory try to create
 * the data directory just once. Static helpers give the default locations the factory uses: the
 * properties file, the per-project data directory and the generated string resource file.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Represents an Android project
 */
public class StandardAndroidProject implements AndroidProject {

    public static final String STANDARD_TYPE = "STANDARD_PROJECT";

    private final File _dataPath;
    private final File _manifestFile;
    private final File _rootPath;
    private final File _propertyFilePath;
    private final File _resourceFile;
    private final File _assetsDir;
    private final String _projectType;
    private final String _buildSecret;
    private final String _apiKey;
    private final String _packageName;
    private final ManifestData _manifestData;
    private final String _applicationName;
    private final File _launcherIcon;
    private final boolean _modulesEnabled;

    /**
     * Set after the first directory check whether or not it succeeded, so a failed creation is
     * never retried.
     */
    private boolean _hasVerified = false;

    /**
     * For example, a root of /app gives /app/crashlytics.properties; the file need not exist.
     */
    public static File getPropertiesLoc(File projLoc) {
        return new File(projLoc, "crashlytics.properties");
    }

    public static File getDataDirectory(File projectRootDirectory) {
        // Every project's data directory sits under the shared projects root, named by
        // FileUtils.getIdentifier of the project root.
        return new File(DeveloperTools.CRASHLYTICS_PROJECTS_ROOT, FileUtils.getIdentifier(projectRootDirectory));
    }

    public static File getStringResourceLoc(File projectResDirectory) {

        // A missing path also fails here, since isDirectory is false for it.
        if (!projectResDirectory.isDirectory()) {
            throw new IllegalArgumentException("Invalid resource path: " + projectResDirectory.getAbsolutePath());
        }
        File valuesPath = new File(projectResDirectory, "values");
        // For example, res gives res/values/com_crashlytics_export_strings.xml; only the path is
        // built, nothing is created.
        return new File(valuesPath, "com_crashlytics_export_strings.xml");
    }

    /**
     * Stores every argument as given without checks; the factory has already confirmed that the
     * root is a directory.
     */
    public StandardAndroidProject(File projectPath, File manifestFile, File projectDataPath,
                                  File propertyFilePath, File resourceFile, File assetsDir, ManifestData manifestData,
                                  String projectType, String buildSecret, String apiKey, String packageName,
                                  String applicationName, File launcherIcon, boolean modulesEnabled) {
        _manifestFile = manifestFile;
        _manifestData = manifestData;
        _dataPath = projectDataPath;
        _rootPath = projectPath;
        _propertyFilePath = propertyFilePath;
        _resourceFile = resourceFile;
        _assetsDir = assetsDir;
        _projectType = projectType;
        _buildSecret = buildSecret;
        _apiKey = apiKey;
        _packageName = packageName;
        _applicationName = applicationName;
        _launcherIcon = launcherIcon;
        _modulesEnabled = modulesEnabled;
    }

    /**
     * Unlike getDataDirectory, this lets the IOException from creating the directory reach the
     * caller.
     */
    synchronized protected void createDataDir() throws IOException {
        FileUtils.verifyDirectory(_dataPath);
    }

    @Override
    public boolean isModulesEnabled() {
        return _modulesEnabled;
    }

    @Override
    public File getManifestFile() {
        return _manifestFile;
    }

    @Override
    public ManifestData getManifestData() {
        return _manifestData;
    }

    @Override
    public File getLauncherIcon() {
        // Asks the manifest data on every call, while getIcon returns the icon captured when the
        // project was built.
        return _manifestData.getLauncherIcon();
    }

    @Override
    public File getDataDirectory() {

        if (!_hasVerified) {
            // A failure here is swallowed: callers still get the path, which may not exist.
            try {
                FileUtils.verifyDirectory(_dataPath);
            } catch (IOException io) {
                // nothing to do ...
            }
            _hasVerified = true;
        }

        return _dataPath;
    }

    @Override
    public File getResourceFile() {
        return _resourceFile;
    }

    @Override
    public File getRootPath() {
        return _rootPath;
    }

    @Override
    public File getAssetsDir() {
        return _assetsDir;
    }

    @Override
    public String getApiKey() {
        // Comes from the manifest when it has one, else the "apiKey" property; may be null.
        return _apiKey;
    }

    /**
     * @return the path of the crashlytics.properties file
     */
    @Override
    public File getPropertiesPath() {
        return _propertyFilePath;
    }

    /**
     * @return project type this project was created with
     */
    @Override
    public String getProjectType() {
        return _projectType;
    }

    /**
     * @return build secret if any
     */
    @Override
    public String getBuildSecret() {
        // Null when the properties had no "apiSecret".
        return _buildSecret;
    }

    /**
     * @return the package name for this project
     */
    @Override
    public String getPackageName() {
        // The "renamedPackage" property when non-empty, otherwise the manifest's package.
        return _packageName;
    }

    @Override
    public String getApplicationName() {
        // Falls back to the package name when the manifest gives none.
        return _applicationName;
    }

    @Override
    public File getIcon() {
        return _launcherIcon;
    }

    @Override
    public String toString() {
        // The hasVerified value shows whether getDataDirectory has been called yet.
        return "StandardAndroidProject{" +
                "dataPath=" + _dataPath +
                ", manifestFile=" + _manifestFile +
                ", rootPath=" + _rootPath +
                ", propertyFilePath=" + _propertyFilePath +
                ", resourceFile=" + _resourceFile +
                ", assetsDir=" + _assetsDir +
                ", projectType='" + _projectType + '\'' +
                ", buildSecret='" + _buildSecret + '\'' +
                ", hasVerified=" + _hasVerified +
                ", apiKey='" + _apiKey + '\'' +
                ", packageName='" + _packageName + '\'' +
                ", launcherIcon=" + _launcherIcon +
                '}';
    }
}
