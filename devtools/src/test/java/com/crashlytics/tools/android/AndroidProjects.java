/*
 * Builds minimal Android projects for the tool tests. It provides a manifest template for
 * com.example.demo version 1.2 (3) with caller-supplied application content, the API key meta-data
 * element, and a project folder with a manifest and an empty res/. It also provides UTF-8 read and
 * write helpers.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes small Android project folders for the tests.
 */
public class AndroidProjects {
  public static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";

  public static String manifest(String applicationContent) {
    // The application content goes between the opening and closing application tags; passing an
    // empty string gives a manifest with no key.
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
        + "    package=\"com.example.demo\" android:versionCode=\"3\" android:versionName=\"1.2\">\n"
        + "\n"
        + "    <uses-sdk android:minSdkVersion=\"9\" android:targetSdkVersion=\"15\" />\n"
        + "\n"
        + "    <application android:label=\"Demo\">\n"
        + applicationContent
        + "    </application>\n"
        + "</manifest>\n";
  }

  public static String keyMetaData(String key) {
    // Indented eight spaces and ending in a newline, so it slots into manifest(); the injection
    // test matches this exact text.
    return "        <meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"" + key + "\"/>\n";
  }

  /**
   * A project with AndroidManifest.xml and res/ in filesRoot, which is the project folder itself
   * or its src/main.
   */
  public static File create(File projectDir, String filesRoot, String manifest) throws IOException {
    // An empty filesRoot puts the manifest and res straight into projectDir.
    File files = filesRoot.isEmpty() ? projectDir : new File(projectDir, filesRoot);
    new File(files, "res").mkdirs();
    write(new File(files, "AndroidManifest.xml"), manifest);
    return projectDir;
  }

  public static void write(File file, String text) throws IOException {
    // Creates any missing parent folders, so callers can write to a new path.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  public static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
