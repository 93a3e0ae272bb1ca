package com.crashlytics;

import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Abstract base class for Crashlytics Maven goals.
 */
public abstract class AbstractCrashlyticsMojo extends AbstractMojo {
  /**
   * Matched against Plugin.getKey(), which is groupId:artifactId, so this plugin is found only
   * under this exact groupId.
   */
  private final static String ANDROID_MAVEN_PLUGIN_KEY = "com.jayway.maven.plugins.android.generation2:android-maven-plugin";

  /**
   * Returns the path of the Maven project base directory.
   *
   * @return the path of the Maven project base directory.
   */
  protected String getDefaultProjectPath() {
    return getMavenProject().getBasedir().getAbsolutePath();
  }

  /**
   * Returns the Maven project.
   *
   * @return the Maven project.
   */
  protected MavenProject getMavenProject() {
    // Maven puts the current project into the plugin context under the "project" key.
    return (MavenProject) getPluginContext().get("project");
  }

  /**
   * Returns the package qualifier specified in the pom file or null if none
   * is found.
   *
   * @return the package name qualifier or null.
   */
  protected String getRenamedPackage() {
    String result = null;
    Plugin plugin = getPluginByKey(ANDROID_MAVEN_PLUGIN_KEY);
    if (plugin != null) {
      Xpp3Dom config = (Xpp3Dom) plugin.getConfiguration();
      // renameManifestPackage must be a direct child of the plugin configuration. The result is
      // null if the plugin, its configuration or that element is missing.
      result = extractConfigValueFrom(config, "renameManifestPackage");
    }
    return result;
  }

  /**
   * Gets plugin with a given key.
   *
   * @param key the plugin key.
   * @return the plugin if a matching key is found or null.
   */
  protected Plugin getPluginByKey(String key) {
    for (Plugin plugin : getMavenProject().getBuildPlugins()) {
      // Exact key match; the first matching build plugin wins.
      if (plugin.getKey().equals(key)) {
        return plugin;
      }
    }
    return null;
  }

  /**
   * Extracts a value from a config tree. The key path is a series of nodes
   * walked from the top of the config tree (a plugin config node) to traverse
   * down the xml config tree. If any node along the key path is not found, the
   * method returns null.
   *
   * @param config the plugin config.
   * @param keyPath array of nodes that denotes the path in the config tree.
   * @return a config value or null.
   */
  protected String extractConfigValueFrom(Xpp3Dom config, String... keyPath) {
    if (config == null) {
      return null;
    }
    // An empty keyPath returns the value of the config node itself.
    for (int i = 0; i < keyPath.length; i++) {
      config = config.getChild(keyPath[i]);
      if (config == null) {
        return null;
      }
    }
    return config.getValue();
  }
}
