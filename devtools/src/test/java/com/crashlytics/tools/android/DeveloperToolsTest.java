package com.crashlytics.tools.android;

import static com.crashlytics.tools.android.AndroidProjects.API_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.android.project.XmlBuildIdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line jobs, run through DeveloperTools.processArgs as a build runs them. The cases
 * where the tool ends the JVM run in a child JVM.
 */
public class DeveloperToolsTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private File keyedProject(String filesRoot) throws Exception {
    // Gives a project whose manifest carries the valid test key, with its files in the folder
    // itself or under filesRoot.
    return AndroidProjects.create(temp.newFolder(), filesRoot, AndroidProjects.manifest(AndroidProjects.keyMetaData(API_KEY)));
  }

  private static void run(File project, String... args) {
    // -projectPath and the project's path go first, followed by the caller's options unchanged.
    String[] all = new String[args.length + 2];
    all[0] = "-projectPath";
    all[1] = project.getPath();
    System.arraycopy(args, 0, all, 2, args.length);
    DeveloperTools.processArgs(all);
  }

  private static File resourceFile(File resDir) {
    // Every test looks for the generated file here, under whichever res folder that project uses.
    return new File(resDir, "values/com_crashlytics_export_strings.xml");
  }

  private static UUID buildId(File resourceFile) throws Exception {
    // Reads the build ID back through the tool's own XML manager rather than parsing the file
    // here.
    return XmlBuildIdManager.createManager(resourceFile).getBuildId();
  }

  /** Runs the tool's main in a child JVM with the test's data root; returns exit code and output. */
  private Object[] runChild(File project, String... args) throws Exception {
    // The child uses the same JDK, class path and user.home as this JVM, so it loads the same
    // classes and data root.
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    String[] command = new String[6 + args.length];
    command[0] = java;
    command[1] = "-Duser.home=" + System.getProperty("user.home");
    command[2] = "-cp";
    command[3] = System.getProperty("java.class.path");
    command[4] = DeveloperTools.class.getName();
    // Here the project path travels as a single -projectPath=... argument rather than two.
    command[5] = "-projectPath=" + project.getPath();
    System.arraycopy(args, 0, command, 6, args.length);
    // Standard error is merged into standard output so one stream holds every message; the stream
    // is read to the end before waitFor, so a full pipe cannot stall the child.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = process.getInputStream().read(buffer)) != -1; ) out.write(buffer, 0, n);
    // The result is the exit code as an Integer followed by the output text; callers compare the
    // code to 255.
    return new Object[] {process.waitFor(), new String(out.toByteArray(), StandardCharsets.UTF_8)};
  }

  @Test
  public void helpPrintsUsage() {
    // System.out is swapped for a buffer to capture the usage text, and restored in finally even
    // if processArgs throws.
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try {
      DeveloperTools.processArgs(new String[] {"-help"});
    } finally {
      System.setOut(original);
    }
    assertTrue(out.toString().contains("usage: com.crashlytics.tools.android.DeveloperTools"));
    assertTrue(out.toString().contains("-generateResourceFile"));
  }

  @Test
  public void generateWritesAFreshBuildIdEachRun() throws Exception {
    File project = keyedProject("");
    File resourceFile = resourceFile(new File(project, "res"));
    // Two runs on the same project must each write a new build ID, so the second ID differs from
    // the first.
    run(project, "-generateResourceFile");
    UUID first = buildId(resourceFile);
    assertNotNull(first);
    run(project, "-generateResourceFile");
    assertNotEquals(first, buildId(resourceFile));
  }

  @Test
  public void generateInjectsTheKeyIntoAnInjectableManifest() throws Exception {
    File project = AndroidProjects.create(temp.newFolder(), "src/main", AndroidProjects.manifest(""));
    File manifest = new File(project, "src/main/AndroidManifest.xml");
    // -injectableManifest with -apiKey writes the key into a manifest that lacks it, here under
    // src/main.
    run(project, "-generateResourceFile", "-injectableManifest", "-apiKey", API_KEY);

    String text = AndroidProjects.read(manifest);
    // The meta-data element must land right after the opening application tag, indented exactly as
    // keyMetaData writes it.
    assertTrue(text.contains("<application android:label=\"Demo\">\n        "
        + "<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"" + API_KEY + "\"/>\n"));
    // Only the key is touched in this mode.
    assertFalse(text.contains("uses-permission"));
    // Parsing the edited manifest checks that it is still well-formed XML; a parse error fails the
    // test.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest);
    // The resource file follows the manifest into src/main/res.
    assertNotNull(buildId(resourceFile(new File(project, "src/main/res"))));
  }

  @Test
  public void cleanupRemovesTheResourceFile() throws Exception {
    File project = keyedProject("");
    run(project, "-generateResourceFile");
    run(project, "-cleanupResourceFile");
    assertFalse(resourceFile(new File(project, "res")).exists());
  }

  @Test
  public void resourceCheckFailsNamingThePackageUntilTheFileExists() throws Exception {
    File project = keyedProject("");
    try {
      // With no resource file present, the check throws PluginException, and its message carries
      // the /android/ path with the manifest's package.
      run(project, "-resourceCheck", "-cleanupResourceFile");
      fail();
    } catch (DeveloperTools.PluginException e) {
      assertTrue(e.getMessage().contains("/android/com.example.demo"));
    }
    // Once the file has been generated, the same check passes without an exception.
    run(project, "-generateResourceFile");
    run(project, "-resourceCheck", "-cleanupResourceFile");
  }

  @Test
  public void storeDeobsKeepsTheMappingUnderTheBuildId() throws Exception {
    File project = keyedProject("");
    File mapping = temp.newFile("mapping.txt");
    File deobsDir = new File(StandardAndroidProject.getDataDirectory(project), "deobs");

    run(project, "-generateResourceFile");
    // A mapping path that does not exist stores nothing, and the deobs folder is not even created.
    run(project, "-storeDeobs", new File(temp.getRoot(), "absent.txt").getPath(), "-obfuscating",
        "-obfuscator", "proguard", "-obVer", "4.7");
    assertFalse(deobsDir.exists());

    run(project, "-storeDeobs", mapping.getPath(), "-obfuscating", "-obfuscator", "proguard", "-obVer", "4.7");
    UUID buildId = buildId(resourceFile(new File(project, "res")));
    assertTrue(new File(deobsDir, buildId + ".zip").isFile());
    String meta = AndroidProjects.read(new File(deobsDir, buildId + ".meta"));
    assertTrue(meta.contains("obfuscator=proguard") && meta.contains("obfuscator_version=4.7"));

    Object[] result = runChild(project, "-storeDeobs", mapping.getPath(), "-obfuscating");
    assertEquals(255, result[0]);
    assertTrue((String) result[1], ((String) result[1]).contains("storeDeobs requires obfuscator and obVer"));
  }

  @Test
  public void keyRules() throws Exception {
    File zeroKey = AndroidProjects.create(temp.newFolder(), "", AndroidProjects.manifest(AndroidProjects.keyMetaData("0000")));
    run(zeroKey, "-generateResourceFile");
    assertFalse(resourceFile(new File(zeroKey, "res")).exists());

    File badKey = AndroidProjects.create(temp.newFolder(), "", AndroidProjects.manifest(AndroidProjects.keyMetaData("12345")));
    try {
      // With -androidLibrary, a malformed key throws AndroidLibraryExecutionException in-process;
      // without the flag the tool exits, which the child run below checks.
      run(badKey, "-generateResourceFile", "-androidLibrary");
      fail();
    } catch (DeveloperTools.AndroidLibraryExecutionException e) {
      assertTrue(e.getMessage().contains("Android Library"));
    }
    Object[] result = runChild(badKey, "-generateResourceFile");
    assertEquals(255, result[0]);
    assertTrue((String) result[1], ((String) result[1]).contains("invalid API key: 12345"));

    // A valid key with a malformed -apiSecret also ends the JVM with 255.
    result = runChild(keyedProject(""), "-generateResourceFile", "-apiSecret", "abc");
    assertEquals(255, result[0]);
    assertTrue((String) result[1], ((String) result[1]).contains("Invalid secret API key"));
    // A distribution upload needs a secret.
    result = runChild(keyedProject(""), "-uploadDist", "src/test/resources/demo.apk");
    assertEquals(255, result[0]);
    assertTrue((String) result[1], ((String) result[1]).contains("Invalid secret API key"));

    File fromProperties = AndroidProjects.create(temp.newFolder(), "src/main", AndroidProjects.manifest(""));
    // With no key in the manifest, crashlytics.properties in the project folder supplies it, and
    // the resource file goes to src/main/res next to the manifest.
    AndroidProjects.write(new File(fromProperties, "crashlytics.properties"), "apiKey=" + API_KEY + "\n");
    run(fromProperties, "-generateResourceFile");
    assertTrue(resourceFile(new File(fromProperties, "src/main/res")).exists());

    File fromOption = AndroidProjects.create(temp.newFolder(), "", AndroidProjects.manifest(""));
    File properties = temp.newFile("other.properties");
    AndroidProjects.write(properties, "apiKey=" + API_KEY + "\n");
    // -properties names a properties file outside the project that supplies the key.
    run(fromOption, "-generateResourceFile", "-properties", properties.getPath());
    assertTrue(resourceFile(new File(fromOption, "res")).exists());
  }

  @Test
  public void pathOptionsAreHonoured() throws Exception {
    File project = temp.newFolder();
    File manifest = new File(temp.getRoot(), "elsewhere/Manifest.xml");
    AndroidProjects.write(manifest, AndroidProjects.manifest(AndroidProjects.keyMetaData(API_KEY)));
    File res = temp.newFolder("resources");
    // -androidManifest and -androidRes point to a manifest and a res folder outside the project
    // folder.
    run(project, "-generateResourceFile", "-androidManifest", manifest.getPath(), "-androidRes", res.getPath());
    assertTrue(resourceFile(res).exists());

    File resFile = new File(temp.newFolder("ids"), "ids.xml");
    // -resFile names the resource file itself, in place of the default one under res.
    run(project, "-generateResourceFile", "-androidManifest", manifest.getPath(), "-resFile", resFile.getPath());
    assertNotNull(buildId(resFile));

    try {
      // -resFile names a file that does not exist, so the check fails, and -renamedPackage
      // replaces the manifest's package in the error's path.
      run(project, "-resourceCheck", "-cleanupResourceFile", "-androidManifest", manifest.getPath(),
          "-resFile", new File(temp.getRoot(), "none.xml").getPath(), "-renamedPackage", "com.renamed");
      fail();
    } catch (DeveloperTools.PluginException e) {
      assertTrue(e.getMessage().contains("/android/com.renamed"));
    }
  }
}
