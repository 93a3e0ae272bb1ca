package com.crashlytics.tools.android.project;

import com.crashlytics.tools.utils.PropertiesUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * This class creates StandardAndroidProject implementations
 */
public class StandardAndroidProjectFactory {


    /**
     * Create an Android project implementation based on the supplied properties.
     *
     * @param properties properties to base project on
     * @return new android project
     * @throws IOException if we can't create an android project for any reason
     */
    public AndroidProject create(Properties properties) throws IOException {

        //extract the path files based on args provided or default
        File projectPath = properties.containsKey("projectPath") ?
                new File(properties.getProperty("projectPath", ".")) :
                new File(".");

        //check to see if it's under src/main otherwise it must be context root
        File projectFilesRoot = new File(new File(projectPath, "src"), "main");
        // Flat layout: without src/main every default path below resolves against the project root
        // itself.
        if (!projectFilesRoot.exists()) {
            projectFilesRoot = projectPath;
        }

        //xml manifest
        File manifestPath = properties.containsKey("androidManifest") ?
                new File(properties.getProperty("androidManifest")) :
                new File(projectFilesRoot, "AndroidManifest.xml");

        //resource dir
        File resPath = properties.containsKey("androidRes") ?
                new File(properties.getProperty("androidRes")) :
                new File(projectFilesRoot, "res");

        //assets
        File assetsPath = properties.containsKey("androidAssets") ?
                new File(properties.getProperty("androidAssets")) :
                new File(projectFilesRoot, "assets");

        //properties file
        File propertiesFile = StandardAndroidProject.getPropertiesLoc(projectPath);
        // The default properties file sits in projectPath, not in projectFilesRoot, even for the
        // src/main layout.
        if (properties.containsKey("properties")) {
            propertiesFile = new File(properties.getProperty("properties"));
        }


        //build the project structure from the resolved paths
        AndroidProjectStructure structure = new AndroidProjectStructure(projectPath,
                manifestPath,
                resPath,
                assetsPath,
                StandardAndroidProject.getDataDirectory(projectPath),
                propertiesFile);

        // Values from the properties file fill in what the arguments leave unset.
        Properties merged = new Properties();
        try {
            merged.putAll(PropertiesUtils.read(propertiesFile));
        } catch (IOException io) {
            // A missing properties file leaves only the arguments.
        }
        merged.putAll(properties);

        //create the type
        return create(structure, merged);
    }

    /**
     * Create this for the standard android project file structure
     *
     * @param structure structure of the android project
     * @return project definition
     */
    public AndroidProject create(AndroidProjectStructure structure) throws IOException {
        return createTypedProject(structure, StandardAndroidProject.STANDARD_TYPE);
    }

    /**
     * These properties come from the caller and are not merged with the structure's properties
     * file.
     */
    public AndroidProject create(AndroidProjectStructure structure, Properties properties) throws IOException {
        return createTypedProject(structure, properties, StandardAndroidProject.STANDARD_TYPE);
    }

    /**
     * Pass the project structure
     *
     * @param structure structure representing the project
     * @param projectType Type of project definition Standard for a standard android project structure.
     * @return project definition
     */
    protected AndroidProject createTypedProject(AndroidProjectStructure structure,
                                                String projectType) throws IOException {
        Properties properties;
        try {
            // A missing or unreadable properties file is not an error; it yields empty properties,
            // so every optional value below takes its default.
            properties = PropertiesUtils.read(structure.getPropertyFile());
        } catch (IOException io) {
            properties = new Properties();
        }
        return createTypedProject(structure, properties, projectType);
    }

    /**
     * @param structure structure representing the project
     * @param properties overriding properties
     * @param projectType Type of project definition Standard for a standard android project structure.
     * @return project definition
     * @throws IOException if the manifest can't be read
     */
    protected StandardAndroidProject createTypedProject(AndroidProjectStructure structure,
                                              Properties properties, String projectType) throws IOException {

        // Checked before the manifest is parsed, so a bad root fails with IllegalArgumentException
        // rather than a manifest error.
        File projectPath = structure.getProjectRootDir();
        if (!projectPath.isDirectory()) {
            throw new IllegalArgumentException("Project path is not a directory: "
                    + projectPath);
        }

        File manifestFile = structure.getManifestFile();
        File dataPath = structure.getProjectDataPath();
        File resDir = structure.getResourceDir();
        File assetsDir = structure.getAssetsDir();
        File resourceFile;
        // A "resFile" value bypasses getStringResourceLoc, so the res directory need not exist;
        // otherwise a missing res directory throws IllegalArgumentException.
        if (properties.containsKey("resFile")) {
            resourceFile = new File(properties.getProperty("resFile"));
        } else {
            resourceFile = StandardAndroidProject.getStringResourceLoc(resDir);
        }

        // Reads the same manifest file that is stored as manifestFile.
        ManifestData manifestData = DefaultManifestData.createManifest(new ManifestFileProvider(structure.getManifestFile()), resDir);
        if (!projectPath.isDirectory()) {
            throw new IllegalArgumentException("Project path is not a directory: "
                    + projectPath);
        }
        // The manifest's API key wins; the "apiKey" property is used only when the manifest has
        // none, and apiKey may still end up null.
        Optional<String> manifestApiKey = manifestData.getApiKey();
        String apiKey = manifestApiKey.isPresent() ? manifestApiKey.get() :
                properties.getProperty("apiKey");
        String buildSecret = properties.getProperty("apiSecret");
        String packageName = properties.getProperty("renamedPackage");
        // "renamedPackage" overrides the manifest package, and an empty value counts as unset.
        if ((packageName == null) || packageName.isEmpty()) {
            packageName = manifestData.getPackageName();
        }
        String appName = manifestData.getApplicationName();
        // Without an application name the package name serves as the name.
        if (appName == null) {
            appName = packageName;
        }
        File launcherIcon = manifestData.getLauncherIcon();
        // parseBoolean gives false for a missing property or any value other than "true", ignoring
        // case.
        boolean modulesEnabled = Boolean.parseBoolean(properties.getProperty("modulesEnabled"));

        return new StandardAndroidProject(projectPath, manifestFile, dataPath,
                                            structure.getPropertyFile(),
                                            resourceFile, assetsDir, manifestData, projectType,
                                            buildSecret, apiKey,
                                            packageName, appName, launcherIcon, modulesEnabled);
    }
}
