package com.crashlytics;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;

import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * The Crashlytics Maven goal CleanupResources. Stores the deobfuscation file,
 * cleans up resource files, and uploads deobfuscation files.
 *
 * This class is intended for use only by a build system to integrate with the
 * Crashlytics service.
 */
@Mojo(name = "CleanupResources", defaultPhase = LifecyclePhase.PACKAGE)
public class CrashlyticsCleanupResourcesMojo extends AbstractCrashlyticsMojo {
  @Parameter private String projectPath;
  @Parameter private String androidResPath;
  @Parameter private String androidAssetsPath;
  @Parameter private String androidManifestPath;

  /**
   * Resolved against projectPath in execute, so the default becomes
   * <projectPath>/target/proguard/mapping.txt.
   */
  @SuppressWarnings({"UnusedDeclaration", "MismatchedReadAndWriteOfArray"})
  @Parameter(alias = "mapping_location", defaultValue = "target/proguard/mapping.txt")
  private String mappingFilePath;

  @SuppressWarnings({"UnusedDeclaration", "MismatchedReadAndWriteOfArray"})
  @Parameter(alias = "force_mapping_upload", defaultValue = "false")
  private String forceMappingUpload;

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
    getLog().info("Crashlytics - CleanupResources");
    getLog().debug("projectPath: " + projectPath);
    getLog().debug("mappingFilePath: " + mappingFilePath);
    getLog().debug("androidResPath: " + androidResPath);
    getLog().debug("androidAssetsPath: " + androidAssetsPath);
    getLog().debug("androidManifestPath: " + androidManifestPath);
    getLog().debug("forceMappingUpload: " + forceMappingUpload);
    getLog().debug("requireUploadSuccess: " + requireUploadSuccess);
    getLog().debug("propertiesPath: " + propertiesPath);
    getLog().debug("legacyPropertiesPath: " + legacyPropertiesPath);
    // Must run before the mapping path and DeveloperToolsUtils are built, since both use
    // projectPath.
    if (projectPath == null) {
      projectPath = getDefaultProjectPath();
      getLog().debug("projectPath set to Maven project basedir: " + projectPath);
    }
    DeveloperTools.setLogger(new MojoLogger(this));
    final boolean obfuscating = Boolean.parseBoolean(forceMappingUpload) ||
        isProGuardEnabled(getMavenProject());
    String mappingAbsolutePath = new File(projectPath, mappingFilePath).getAbsolutePath();
    DeveloperToolsUtils util = new DeveloperToolsUtils(projectPath, androidResPath,
        androidAssetsPath, androidManifestPath, propertiesPath, legacyPropertiesPath, requireUploadSuccess,
            obfuscating, mappingAbsolutePath, getRenamedPackage(), null);
    // Each call builds a fresh argument list with the same default arguments before its own action
    // flag.
    util.storeDeobsFile();
    util.cleanupResourceFile();
    util.uploadDeobsFiles();
  }

  /**
   * Returns whether or not ProGuard is enabled for a given project.
   */
  private boolean isProGuardEnabled(MavenProject project) {
    // Starting as skipped means a project without android-maven-plugin, without its configuration,
    // or without a proguard/skip element reports ProGuard as disabled.
    boolean skipped = true;

    for (Plugin plugin : project.getBuildPlugins()) {
      if (!"android-maven-plugin".equals(plugin.getArtifactId())) {
        continue; // skip this plugin.
      }

      Xpp3Dom dom = (Xpp3Dom)plugin.getConfiguration();

      Xpp3Dom skipNode = null;
      if (dom != null) {
        skipNode = dom.getChild("proguard");
        if (skipNode != null) {
          skipNode = skipNode.getChild("skip");
          if (skipNode != null) {
            // For example <proguard><skip>false</skip></proguard> gives skipped false and the
            // method returns true; any value other than a case-insensitive "true", including an
            // empty element, also counts as not skipped.
            skipped = Boolean.parseBoolean(skipNode.getValue());
          }
        }
      }
      // Only the first plugin whose artifactId matches is examined; the loop stops there whatever
      // its configuration holds.
      break;
    }
    getLog().debug("ProGuard skip = " + skipped);
    return !skipped;
  }
}
