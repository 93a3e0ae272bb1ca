/*
 * Reads the Specification-Version attribute from a named manifest section of jar files and orders
 * versions. Version strings compare numerically on their first three dot-separated parts and then
 * by any qualifier. The manifest comparator reuses that string comparator on versions taken
 * through getVersion. The file-reading methods log a warning and return null when the jar cannot
 * be read.
 */
package com.crashlytics.tools.utils;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarUtils {
  private static final String VERSION_ATTRIBUTE = "Specification-Version";

  public static final Comparator<String> VERSION_STRING_COMPARATOR = new Comparator<String>() {
  @Override
    public int compare(String v1, String v2) {
      // A limit of 4 keeps everything after the third dot as one qualifier: "1.2.3.beta.1" gives
      // ["1","2","3","beta.1"].
      String[] v1parts = v1.split("\\.", 4);
      String[] v2parts = v2.split("\\.", 4);
      
      // Both strings need three numeric parts, or parsing and indexing throw. Numeric comparison
      // puts "1.10.0" after "1.9.5", which plain string order would not.
      for (int i = 0; i < 3; i++) {
        int v1Number = Integer.parseInt(v1parts[i]);
        int v2Number = Integer.parseInt(v2parts[i]);
        if (v1Number < v2Number) {
          return -1;
        } else if (v1Number > v2Number) {
          return 1;
        }
      }

      String v1Qualifier = v1parts.length > 3 ? v1parts[3] : ""; 
      String v2Qualifier = v2parts.length > 3 ? v2parts[3] : ""; 

      // A missing qualifier becomes "", so "1.2.3" sorts before "1.2.3.beta".
      return v1Qualifier.compareTo(v2Qualifier);
    }
  };

  /**
   * Orders {@link Manifest} instances by the version found under the given
   * attributes section.
   * 
   * @param versionKey name of the manifest attributes section holding the version
   */
  public static final Comparator<Manifest> getVersionComparator(
      final String versionKey) {
    return new Comparator<Manifest>() {
      @Override
      public int compare(Manifest m1, Manifest m2) {
        // Both manifests need the section and the attribute, because a null version reaches split.
        return VERSION_STRING_COMPARATOR.compare(
            getVersion(m1, versionKey),
            getVersion(m2, versionKey));
      }
    };
  }

  public static String getVersion(Manifest manifest, String attributesKey) {
    // This returns the named section, or null when the manifest has no section of that name.
    Attributes attrs = manifest.getAttributes(attributesKey);
    if (attrs != null) {
      return attrs.getValue(VERSION_ATTRIBUTE);
    } else {
      return null;
    }
  }

  public static String extractManifestVersion(File jarFile,
      String attributesKey) {
    String thisVersion = null;
    // A null or missing file gives null without logging.
    if (jarFile != null && jarFile.exists()) {
      try (JarFile jar = new JarFile(jarFile)) {
        // The resource block closes the jar. A jar without a manifest passes null to getVersion,
        // and the catch turns that into a warning and null.
        thisVersion = getVersion(jar.getManifest(), attributesKey);
      } catch (Exception e) {
        DeveloperTools.logW("Exception while retrieving version from " +
            jarFile + ".", e);
        thisVersion = null;
      }
    }
    return thisVersion;
  }

  public static Manifest getMaybeManifest(File jarFile) {
    try {
      // A null jarFile throws here, and the outer catch logs it. The method returns null for an
      // absent file, an unreadable jar, or a jar with no manifest.
      if (!jarFile.exists()) {
        return null;
      }
      try (JarFile jar = new JarFile(jarFile)) {
        return jar.getManifest();
      }
    } catch (Exception e) {
      DeveloperTools.logW("Could not read manifest from " + jarFile, e);
    }
    return null;
  }
}
