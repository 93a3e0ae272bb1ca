package com.crashlytics;

import com.crashlytics.tools.android.DeveloperTools;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * The Crashlytics Maven goal GenerateResources. Cleans up resource files,
 * uploads deobfuscation files and generates the resource file.
 *
 * This class is intended for use only by a build system to integrate with the
 * Crashlytics service.
 */
@Mojo(name = "GenerateResources", defaultPhase = LifecyclePhase.INITIALIZE)
public class CrashlyticsGenerateResourcesMojo extends AbstractCrashlyticsMojo {
  @Parameter private String projectPath;
  @Parameter private String androidResPath;
  @Parameter private String androidAssetsPath;
  @Parameter private String androidManifestPath;

  @SuppressWarnings({"UnusedDeclaration", "MismatchedReadAndWriteOfArray"})
  @Parameter(alias = "properties_path", defaultValue = "fabric.properties")
  private String propertiesPath;

  @SuppressWarnings({"UnusedDeclaration", "MismatchedReadAndWriteOfArray"})
  @Parameter(alias = "legacy_properties_path", defaultValue = "crashlytics.properties")
  private String legacyPropertiesPath;

  @SuppressWarnings({"UnusedDeclaration", "MismatchedReadAndWriteOfArray"})
  @Parameter(alias = "require_upload_success", defaultValue = "false")
  private String requireUploadSuccess;

  public void execute() throws MojoExecutionException {
    getLog().info("Crashlytics - GenerateResources");
    getLog().debug("projectPath: " + projectPath);
    getLog().debug("androidResPath: " + androidResPath);
    getLog().debug("androidAssetsPath: " + androidAssetsPath);
    getLog().debug("androidManifestPath: " + androidManifestPath);
    getLog().debug("requireUploadSuccess: " + requireUploadSuccess);
    getLog().debug("propertiesPath: " + propertiesPath);
    getLog().debug("legacyPropertiesPath: " + legacyPropertiesPath);
    // Defaulting happens before DeveloperToolsUtils is built, because every argument list it
    // produces starts with -projectPath when that value is non-null.
    if (projectPath == null) {
      projectPath = getDefaultProjectPath();
      getLog().debug("projectPath set to Maven project basedir: " + projectPath);
    }
    DeveloperTools.setLogger(new MojoLogger(this));
    // False and a null mapping path are acceptable here because storeDeobsFile, the only method
    // that reads them, is not called by this goal; the APK path stays null too.
    DeveloperToolsUtils util = new DeveloperToolsUtils(projectPath, androidResPath,
        androidAssetsPath, androidManifestPath, propertiesPath, legacyPropertiesPath,
        requireUploadSuccess, false, null, getRenamedPackage(), null);
    util.cleanupResourceFile();
    util.uploadDeobsFiles();
    // Runs after the cleanup and upload calls, each of which is a separate processArgs invocation.
    util.generateResourceFile();
  }
}
