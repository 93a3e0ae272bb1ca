/*
 * Turns the goal settings into command-line style argument arrays for DeveloperTools.processArgs,
 * one array per action. Each action method starts its list with the shared defaults from
 * appendDefaultArgs, appends its own flag and values, and makes a single processArgs call, so
 * calling several actions on one instance repeats the defaults each time. All settings are final
 * and fixed at construction. They come either from the deprecated positional constructor, which
 * leaves every distribution field null, or from Builder.
 */
package com.crashlytics;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to contain the generation of arguments to the Crashlytics
 * Android tools library.
 */
class DeveloperToolsUtils {

  private final String _projectPath;
  private final String _androidResPath;
  private final String _androidAssetsPath;
  private final String _androidManifestPath;
  private final String _propertiesPath;
  private final String _legacyPropertiesPath;
  /**
   * Held as text and read with Boolean.valueOf in uploadDeobsFiles, so only a case-insensitive
   * "true" adds -requireUploadSuccess.
   */
  private final String _requireUploadSuccess;
  private final boolean _proguardDetected;
  /**
   * Added by storeDeobsFile even when null, since appendValueArgTo does not check the value.
   */
  private final String _mappingPath;
  private final String _renamedPackage;
  private final String _apkFilePath;
  private final String _betaDistributionEmails;
  private final String _betaDistributionGroupAliases;
  private final String _betaDistributionReleaseNotes;
  private final String _betaDistributionEmailsFilePath;
  private final String _betaDistributionGroupAliasesFilePath;
  private final String _betaDistributionReleaseNotesFilePath;
  private final String _betaDistributionNotifications;

  /**
   * Positional form used by the cleanup and generate goals; argument order must match the field
   * list, and a swapped pair of strings compiles but sends values under the wrong flags.
   */
  @Deprecated
  public DeveloperToolsUtils(String projectPath, String androidResPath,
      String androidAssetsPath, String androidManifestPath,
      String propertiesPath, String legacyPropertiesPath,
      String requireUploadSuccess, boolean proguardDetected,
      String mappingPath, String renamedPackage, String apkFilePath) {
    _projectPath = projectPath;
    _androidResPath = androidResPath;
    _androidAssetsPath = androidAssetsPath;
    _androidManifestPath = androidManifestPath;
    _propertiesPath = propertiesPath;
    _legacyPropertiesPath = legacyPropertiesPath;
    _requireUploadSuccess = requireUploadSuccess;
    _proguardDetected = proguardDetected;
    _mappingPath = mappingPath;
    _renamedPackage = renamedPackage;
    _apkFilePath = apkFilePath;
    _betaDistributionEmails = null;
    _betaDistributionGroupAliases = null;
    _betaDistributionReleaseNotes = null;
    _betaDistributionEmailsFilePath = null;
    _betaDistributionGroupAliasesFilePath = null;
    _betaDistributionReleaseNotesFilePath = null;
    _betaDistributionNotifications = null;
  }

  /**
   * Copies every Builder field as it stands; nothing is validated, so unset fields arrive as null
   * or false.
   */
  private DeveloperToolsUtils(Builder builder) {
  	_projectPath = builder.projectPath;
  	_androidResPath = builder.androidResPath;
  	_androidAssetsPath = builder.androidAssetsPath;
  	_androidManifestPath = builder.androidManifestPath;
  	_propertiesPath = builder.propertiesPath;
  	_legacyPropertiesPath = builder.legacyPropertiesPath;
  	_requireUploadSuccess = builder.requireUploadSuccess;
  	_proguardDetected = builder.proguardDetected;
  	_mappingPath = builder.mappingPath;
  	_renamedPackage = builder.renamedPackage;
  	_apkFilePath = builder.apkFilePath;
    _betaDistributionEmails = builder.betaDistributionEmails;
    _betaDistributionGroupAliases = builder.betaDistributionGroupAliases;
    _betaDistributionReleaseNotes = builder.betaDistributionReleaseNotes;
    _betaDistributionEmailsFilePath = builder.betaDistributionEmailsFilePath;
    _betaDistributionGroupAliasesFilePath = builder.betaDistributionGroupAliasesFilePath;
    _betaDistributionReleaseNotesFilePath = builder.betaDistributionReleaseNotesFilePath;
    _betaDistributionNotifications = builder.betaDistributionNotifications;
  }

  public void storeDeobsFile() {
    List<String> args = new ArrayList<String>();
    appendDefaultArgs(args);
    appendValueArgTo(args, "-storeDeobs", _mappingPath);
    if (_proguardDetected) {
      appendArgTo(args, "-obfuscating");
      appendValueArgTo(args, "-obfuscator", "proguard");
      appendValueArgTo(args, "-obVer", "4.7");
    }
    DeveloperTools.processArgs(args.toArray(new String[args.size()]));
  }

  public void cleanupResourceFile() {
    List<String> args = new ArrayList<String>();
    appendDefaultArgs(args);
    appendArgTo(args, "-cleanupResourceFile");
    DeveloperTools.processArgs(args.toArray(new String[args.size()]));
  }

  public void uploadDeobsFiles() {
    List<String> args = new ArrayList<String>();
    appendDefaultArgs(args);
    // Boolean.valueOf returns false for null, so a goal that never sets this option uploads
    // without the flag.
    if (Boolean.valueOf(_requireUploadSuccess)) {
      appendArgTo(args, "-requireUploadSuccess");
    }
    appendArgTo(args, "-uploadDeobs");
    DeveloperTools.processArgs(args.toArray(new String[args.size()]));
  }

  /**
   * Adds -buildEvent plus the tool name and version taken from this package's manifest attributes;
   * when the jar manifest lacks them the getters return null and those pairs are left out.
   */
  public void generateResourceFile() {
    List<String> args = new ArrayList<String>();
    appendDefaultArgs(args);
    appendArgTo(args, "-buildEvent");
    appendOptionalArgTo(args, "-tool",
        DeveloperToolsUtils.class.getPackage().getImplementationTitle());
    appendOptionalArgTo(args, "-version",
        DeveloperToolsUtils.class.getPackage().getImplementationVersion());
    appendArgTo(args, "-generateResourceFile");
    DeveloperTools.processArgs(args.toArray(new String[args.size()]));
  }

  /**
   * The APK path follows -uploadDist as a bare value, so a null path would be added as a null
   * element; each distribution option is then appended only when non-null.
   */
  public void uploadDistribution() {
  	List<String> args = new ArrayList<String>();

  	appendDefaultArgs(args);
  	appendArgTo(args, "-uploadDist");
  	appendArgTo(args, _apkFilePath);

    appendOptionalArgTo(args, "-betaDistributionEmails", _betaDistributionEmails);
    appendOptionalArgTo(args, "-betaDistributionGroupAliases", _betaDistributionGroupAliases);
    appendOptionalArgTo(args, "-betaDistributionReleaseNotes", _betaDistributionReleaseNotes);

    appendOptionalArgTo(args, "-betaDistributionEmailsFilePath", _betaDistributionEmailsFilePath);
    appendOptionalArgTo(args, "-betaDistributionGroupAliasesFilePath", _betaDistributionGroupAliasesFilePath);
    appendOptionalArgTo(args, "-betaDistributionReleaseNotesFilePath", _betaDistributionReleaseNotesFilePath);

    appendOptionalArgTo(args, "-betaDistributionNotifications", _betaDistributionNotifications);

  	DeveloperTools.processArgs(args.toArray(new String[args.size()]));
  }

  /**
   * Every action list begins with these pairs; each is added only when its value is non-null, and
   * renamedPackage is null when no renameManifestPackage setting exists.
   */
  private void appendDefaultArgs(List<String> args) {
    appendOptionalArgTo(args, "-projectPath", _projectPath);
    appendOptionalArgTo(args, "-androidRes", _androidResPath);
    appendOptionalArgTo(args, "-androidAssets", _androidAssetsPath);
    appendOptionalArgTo(args, "-androidManifest", _androidManifestPath);
    appendOptionalArgTo(args, "-renamedPackage", _renamedPackage);
    // At most one -properties pair is added: the primary file wins when it exists, the legacy file
    // is used only otherwise, and neither is sent when both are missing. Relative paths are
    // checked against the process working directory, not projectPath, though the path string is
    // passed on unchanged.
    if (_propertiesPath != null && new File(_propertiesPath).exists()) {
      appendOptionalArgTo(args, "-properties", _propertiesPath);
    } else if (_legacyPropertiesPath != null && new File(_legacyPropertiesPath).exists()){
      appendOptionalArgTo(args, "-properties", _legacyPropertiesPath);
    }
  }

  /**
   * Adds the name and value as two separate elements, for example -androidRes and res, or nothing
   * at all when the value is null.
   */
  private void appendOptionalArgTo(List<String> args,
      String paramName, String paramValue) {
    if (paramValue != null) {
      args.add(paramName);
      args.add(paramValue);
    }
  }

  /**
   * Unlike appendOptionalArgTo, always adds both elements, including a null value.
   */
  private void appendValueArgTo(List<String> args, String paramName,
                                String paramValue) {
    args.add(paramName);
    args.add(paramValue);
  }

  /**
   * Adds a lone flag, or a bare value such as the APK path, with no paired value.
   */
  private void appendArgTo(List<String> args, String paramName) {
    args.add(paramName);
  }

  /**
   * Mutable, chainable collector for the constructor arguments; fields are package-visible so the
   * private constructor can read them, and each setter returns the same builder.
   */
  public static class Builder {

  	String projectPath;
    String androidResPath;
    String androidAssetsPath;
    String androidManifestPath;
    String propertiesPath;
    String legacyPropertiesPath;
    String requireUploadSuccess;
    /**
     * Defaults to false when setProguardDetected is not called.
     */
    boolean proguardDetected;
    String mappingPath;
    String renamedPackage;
    String apkFilePath;
    String betaDistributionEmails;
    String betaDistributionGroupAliases;
    String betaDistributionReleaseNotes;
    String betaDistributionEmailsFilePath;
    String betaDistributionGroupAliasesFilePath;
    String betaDistributionReleaseNotesFilePath;
    String betaDistributionNotifications;

  	public Builder setProjectPath(String projectPath) {
  		this.projectPath = projectPath;
  		return this;
  	}

  	public Builder setAndroidResPath(String androidResPath) {
  		this.androidResPath = androidResPath;
  		return this;
  	}

  	public Builder setAndroidAssetsPath(String androidAssetsPath) {
  		this.androidAssetsPath = androidAssetsPath;
  		return this;
  	}

  	public Builder setAndroidManifestPath(String androidManifestPath) {
  		this.androidManifestPath = androidManifestPath;
  		return this;
  	}

  	public Builder setPropertiesPath(String propertiesPath) {
  		this.propertiesPath = propertiesPath;
  		return this;
  	}

  	public Builder setLegacyPropertiesPath(String legacyPropertiesPath) {
  		this.legacyPropertiesPath = legacyPropertiesPath;
  		return this;
  	}

  	public Builder setRequireUploadSuccess(String requireUploadSuccess) {
  		this.requireUploadSuccess = requireUploadSuccess;
  		return this;
  	}

  	public Builder setProguardDetected(boolean proguardDetected) {
  		this.proguardDetected = proguardDetected;
  		return this;
  	}

  	public Builder setMappingPath(String mappingPath) {
  		this.mappingPath = mappingPath;
  		return this;
  	}

  	public Builder setRenamedPackage(String renamedPackage) {
  		this.renamedPackage = renamedPackage;
  		return this;
  	}

  	public Builder setApkFilePath(String apkFilePath) {
  		this.apkFilePath = apkFilePath;
  		return this;
  	}

    public Builder setBetaDistributionEmails(String betaDistributionEmails) {
      this.betaDistributionEmails = betaDistributionEmails;
      return this;
    }

    public Builder setBetaDistributionGroupAliases(String betaDistributionGroupAliases) {
      this.betaDistributionGroupAliases = betaDistributionGroupAliases;
      return this;
    }

    public Builder setBetaDistributionReleaseNotes(String betaDistributionReleaseNotes) {
      this.betaDistributionReleaseNotes = betaDistributionReleaseNotes;
      return this;
    }

    public Builder setBetaDistributionEmailsFilePath(String betaDistributionEmailsFilePath) {
      this.betaDistributionEmailsFilePath = betaDistributionEmailsFilePath;
      return this;
    }

    public Builder setBetaDistributionGroupAliasesFilePath(String betaDistributionGroupAliasesFilePath) {
      this.betaDistributionGroupAliasesFilePath = betaDistributionGroupAliasesFilePath;
      return this;
    }

    public Builder setBetaDistributionReleaseNotesFilePath(String betaDistributionReleaseNotesFilePath) {
      this.betaDistributionReleaseNotesFilePath = betaDistributionReleaseNotesFilePath;
      return this;
    }

  	public Builder setBetaDistributionNotifications(String betaDistributionNotifications) {
  		this.betaDistributionNotifications = betaDistributionNotifications;
  		return this;
  	}

  	/**
  	 * Each call creates a new DeveloperToolsUtils from the builder's current values, so later
  	 * changes to the builder do not affect instances already built.
  	 */
  	public DeveloperToolsUtils build() {
  		return new DeveloperToolsUtils(this);
  	}
  }
}
