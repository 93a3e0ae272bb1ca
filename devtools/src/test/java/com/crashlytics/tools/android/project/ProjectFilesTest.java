/*
 * Builds small Android project files in a TemporaryFolder and checks three things.
 * DefaultManifestData must read a manifest and resolve it against res. XmlBuildIdManager must keep
 * a single build id in its resource file. DataDirDeobsManager must refuse to store a mapping while
 * no build id exists. Every test writes its inputs first and reads the outcome back from disk or
 * from the managers.
 */
package com.crashlytics.tools.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.tools.android.AndroidProjects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on: what is read from a manifest, and how the build-id file is kept.
 */
public class ProjectFilesTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void manifestDataReadsTheManifestAndResolvesAgainstRes() throws Exception {
    File dir = temp.newFolder();
    File manifest = new File(dir, "AndroidManifest.xml");
    // The manifest takes a version name from a string resource and gives the application a name
    // with no leading dot. A plain activity comes before the launcher one, and the service name is
    // relative. The two meta-data entries differ: one has a value, the other only a resource.
    AndroidProjects.write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " package=\"com.example.demo\" android:versionCode=\"7\" android:versionName=\"@string/version\">\n"
        + "  <uses-permission android:name=\"android.permission.INTERNET\"/>\n"
        + "  <application android:name=\"DemoApp\" android:label=\"@string/app_name\" android:icon=\"@mipmap/icon\">\n"
        + "    <activity android:name=\".Settings\"/>\n"
        + "    <activity android:name=\"com.other.Main\"><intent-filter>\n"
        + "      <action android:name=\"android.intent.action.MAIN\"/>\n"
        + "      <category android:name=\"android.intent.category.LAUNCHER\"/>\n"
        + "    </intent-filter></activity>\n"
        + "    <service android:name=\".Sync\"/>\n"
        + "    <meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"abc\"/>\n"
        + "    <meta-data android:name=\"other\" android:resource=\"@xml/other\"/>\n"
        + "  </application>\n"
        + "</manifest>\n");
    File res = new File(dir, "res");
    // These strings resolve the @string references for the version name and the label.
    AndroidProjects.write(new File(res, "values/strings.xml"),
        "<resources><string name=\"app_name\">Demo</string><string name=\"version\">1.2</string></resources>");
    AndroidProjects.write(new File(res, "mipmap-mdpi/icon.png"), "x");
    // The same icon name exists in two densities, and getLauncherIcon is expected to return the
    // xhdpi file.
    AndroidProjects.write(new File(res, "mipmap-xhdpi/icon.png"), "xxxx");

    ManifestData data = DefaultManifestData.createManifest(new ManifestFileProvider(manifest), res);
    assertEquals("com.example.demo", data.getPackageName());
    assertEquals(Integer.valueOf(7), data.getVersionCodeOrNull());
    assertEquals("1.2", data.getVersionName());
    assertEquals("Demo", data.getApplicationName());
    // Both "DemoApp" and ".Sync" are qualified with the package, giving com.example.demo.DemoApp
    // and com.example.demo.Sync.
    assertEquals("com.example.demo.DemoApp", data.getApplicationClass());
    // The main activity is the one with the MAIN and LAUNCHER filter, not the first declared, and
    // its full name is kept as is.
    assertEquals("com.other.Main", data.getMainActivity());
    assertTrue(data.declaresService("com.example.demo.Sync"));
    assertTrue(data.usesPermission(ManifestData.PERMISSION_INTERNET));
    assertEquals("abc", data.getApiKey().get());
    // Meta-data that has only android:resource is left out of the map.
    assertFalse(data.getMetaData().containsKey("other"));
    assertEquals(new File(res, "mipmap-xhdpi/icon.png"), data.getLauncherIcon());

    // The manifest is truncated, so parsing must fail, and the failure arrives as
    // ManifestIOException.
    AndroidProjects.write(manifest, "<manifest package=\"x\"><application>");
    try {
      DefaultManifestData.createManifest(new ManifestFileProvider(manifest), res);
      fail();
    } catch (ManifestData.ManifestIOException e) {
      assertTrue(e.getMessage().contains("could not parse"));
    }
  }

  @Test
  public void buildIdFileKeepsOneIdAndItsOtherStrings() throws Exception {
    // The file does not exist yet, so getBuildId returns null.
    File resourceFile = new File(temp.newFolder("values"), "ids.xml");
    XmlBuildIdManager manager = XmlBuildIdManager.createManager(resourceFile);
    assertNull(manager.getBuildId());

    AndroidProjects.write(resourceFile, "<resources>\n  <string name=\"com.crashlytics.android.build_id\">old</string>\n"
        + "  <string name=\"kept\">value</string>\n</resources>\n");
    // The old id is replaced, and the UUID returned is the one that reads back.
    UUID id = manager.updateBuildId();
    assertEquals(id, manager.getBuildId());
    String text = AndroidProjects.read(resourceFile);
    // split gives one piece more than the number of matches when the text does not end with one.
    // Here the text ends with the closing tag, so 2 pieces mean exactly 1 build_id.
    assertEquals(1, text.split("build_id").length - 1);
    // Other strings in the same file survive the update.
    assertTrue(text.contains("<string name=\"kept\">value</string>"));

    manager.removeBuildResource();
    // A freshly created empty file again has no id until updateBuildId writes one.
    manager.createEmptyResourceFile();
    assertNull(manager.getBuildId());
    assertTrue(manager.updateBuildId().equals(manager.getBuildId()));
  }

  @Test
  public void storingAMappingNeedsABuildId() throws Exception {
    File projectDir = AndroidProjects.create(temp.newFolder(), "", AndroidProjects.manifest(""));
    AndroidProject project = new StandardAndroidProjectFactory().create(
        new AndroidProjectStructure(projectDir, new File(projectDir, "AndroidManifest.xml"), new File(projectDir, "res"),
            new File(projectDir, "assets"), temp.newFolder("data"), new File(projectDir, "crashlytics.properties")));
    // The project's resource file has no build id yet.
    DataDirDeobsManager deobs = new DataDirDeobsManager(project, XmlBuildIdManager.createManager(project.getResourceFile()));
    try {
      deobs.storeDeobfuscationFile(temp.newFile("mapping.txt"), "proguard", "4.7");
      fail();
    } catch (IOException e) {
      // Storing fails with an IOException that names the missing build id, and nothing is left
      // cached.
      assertTrue(e.getMessage().startsWith("No build id"));
    }
    assertFalse(deobs.hasCachedDeobfuscationFiles());
  }
}
