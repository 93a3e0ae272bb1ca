package com.crashlytics;

import com.google.common.base.Strings;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * The Crashlytics Maven goal UploadDistribution. Uploads the packaged APK
 * for beta distribution.
 *
 * This class is intended for use only by a build system to integrate with the
 * Crashlytics service.
 */
@Mojo(name = "UploadDistribution")
public class CrashlyticsUploadDistributionMojo extends AbstractCrashlyticsMojo {
  /**
   * Appended to the build's final name to form the APK file name.
   */
  private static final String APK = ".apk";

  @Parameter private String projectPath;
  @Parameter private String androidResPath;
  @Parameter private String androidAssetsPath;
  @Parameter private String androidManifestPath;

  @Parameter(alias = "properties_path", defaultValue = "fabric.properties")
  private String propertiesPath;

  @Parameter(alias = "legacy_properties_path", defaultValue = "crashlytics.properties")
  private String legacyPropertiesPath;

  /**
   * The file-path and direct-value forms of each distribution option are both forwarded when set;
   * this class does not choose between them.
   */
  @Parameter private String betaDistributionEmailsFilePath;

  @Parameter private String betaDistributionGroupAliasesFilePath;

  @Parameter private String betaDistributionReleaseNotesFilePath;

  @Parameter private String betaDistributionEmails;

  @Parameter private String betaDistributionGroupAliases;

  @Parameter private String betaDistributionReleaseNotes;

  @Parameter private String betaDistributionNotifications;

  public void execute() throws MojoExecutionException, MojoFailureException {

    // Both values are computed before any logging; neither depends on projectPath, so its
    // defaulting below does not affect them.
    String apkFileName = getApkFileName();
    String renamedPackage = getRenamedPackage();

    getLog().info("Crashlytics - UploadDistribution");
    getLog().info("Uploading " + apkFileName + " to Crashlytics...");

    // Logging skips null and empty values, but the builder receives them unchanged and
    // uploadDistribution drops only nulls, so an empty string still becomes an argument.
    if (!Strings.isNullOrEmpty(betaDistributionEmails)) {
      getLog().info("betaDistributionEmails: " + betaDistributionEmails);
    }
    if (!Strings.isNullOrEmpty(betaDistributionGroupAliases)) {
      getLog().info("betaDistributionGroupAliases: " + betaDistributionGroupAliases);
    }
    if (!Strings.isNullOrEmpty(betaDistributionReleaseNotes)) {
      getLog().info("betaDistributionReleaseNotes: " + betaDistributionReleaseNotes);
    }
    if (!Strings.isNullOrEmpty(betaDistributionEmailsFilePath)) {
      getLog().info("betaDistributionEmailsFilePath: " + betaDistributionEmailsFilePath);
    }
    if (!Strings.isNullOrEmpty(betaDistributionGroupAliasesFilePath)) {
      getLog().info("betaDistributionGroupAliasesFilePath: " + betaDistributionGroupAliasesFilePath);
    }
    if (!Strings.isNullOrEmpty(betaDistributionReleaseNotesFilePath)) {
      getLog().info("betaDistributionReleaseNotesFilePath: " + betaDistributionReleaseNotesFilePath);
    }
    if (!Strings.isNullOrEmpty(betaDistributionNotifications)) {
      getLog().info("betaDistributionNotifications: " + betaDistributionNotifications);
    }

    getLog().debug("projectPath: " + projectPath);

    if (projectPath == null) {
      projectPath = getDefaultProjectPath();
      getLog().debug("projectPath set to Maven project basedir: " + projectPath);
    }

    getLog().debug("androidResPath: " + androidResPath);
    getLog().debug("androidAssetsPath: " + androidAssetsPath);
    getLog().debug("androidManifestPath: " + androidManifestPath);
    getLog().debug("propertiesPath: " + propertiesPath);
    getLog().debug("legacyPropertiesPath: " + legacyPropertiesPath);
    getLog().debug("renamedPackage: " + renamedPackage);

    // Installed before the upload so DeveloperTools messages reach this goal's Maven log.
    DeveloperTools.setLogger(new MojoLogger(this));

    // Builder fields not set here keep their defaults of null, or false for the boolean.
    DeveloperToolsUtils util = new DeveloperToolsUtils.Builder()
        .setProjectPath(projectPath)
        .setAndroidResPath(androidResPath)
        .setAndroidAssetsPath(androidAssetsPath)
        .setAndroidManifestPath(androidManifestPath)
        .setPropertiesPath(propertiesPath)
        .setLegacyPropertiesPath(legacyPropertiesPath)
        .setRenamedPackage(renamedPackage)
        .setApkFilePath(apkFileName)
        .setBetaDistributionEmails(betaDistributionEmails)
        .setBetaDistributionGroupAliases(betaDistributionGroupAliases)
        .setBetaDistributionReleaseNotes(betaDistributionReleaseNotes)
        .setBetaDistributionEmailsFilePath(betaDistributionEmailsFilePath)
        .setBetaDistributionGroupAliasesFilePath(betaDistributionGroupAliasesFilePath)
        .setBetaDistributionReleaseNotesFilePath(betaDistributionReleaseNotesFilePath)
        .setBetaDistributionNotifications(betaDistributionNotifications)
        .build();
    util.uploadDistribution();
  }

  /**
   * Returns the path to the final packaged apk.
   */
  private String getApkFileName() {
    // For example a build directory of /work/app/target and a final name of app-1.0 give
    // /work/app/target/app-1.0.apk; a relative build directory would be made absolute against the
    // working directory.
    MavenProject project = getMavenProject();

    // Compute the full path to the generated apk.
    File apkFile = new File(project.getBuild().getDirectory(),
        project.getBuild().getFinalName() + APK);

    return apkFile.getAbsolutePath();
  }

}
