/*
 * Tests the three Crashlytics Maven goals by building a MavenProject in memory around a generated
 * Android project and injecting parameters into each mojo's fields by reflection. The web API
 * points at a local server started by the rule, and the tests inspect that server's storage.
 * Checks cover files on disk and what the server recorded: the build-id resource file, logged
 * build events, uploaded mappings, and releases with their testers and notes.
 */
package com.crashlytics;

import static com.crashlytics.tools.android.AndroidProjects.API_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.StandInServer;
import com.crashlytics.api.ota.Person;
import com.crashlytics.tools.android.AndroidProjects;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Maven goals, run as Maven runs them: the mojo gets the project in its plugin context and
 * its parameters with their defaults.
 */
public class MojosTest {
  /**
   * Written to crashlytics.properties as apiSecret, and used again with the API key to query the
   * server's releases.
   */
  private static final String SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

  @Rule public StandInServer standIn = new StandInServer(3600);
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * execute sets the API URL as a system property; clearing it after each test keeps it from
   * reaching later tests in the same JVM.
   */
  @After
  public void clearServerUrl() {
    System.clearProperty("crashlytics.webApiUrl");
  }

  /** An Android project with a pom whose android-maven-plugin has the given configuration. */
  private MavenProject project(String androidConfiguration) throws Exception {
    // The manifest holds the API key as meta-data and crashlytics.properties holds the secret, the
    // two credentials the tests later query the server with.
    File dir = AndroidProjects.create(temp.newFolder(), "", AndroidProjects.manifest(AndroidProjects.keyMetaData(API_KEY)));
    AndroidProjects.write(new File(dir, "crashlytics.properties"), "apiSecret=" + SECRET + "\n");
    Plugin android = new Plugin();
    android.setGroupId("com.jayway.maven.plugins.android.generation2");
    android.setArtifactId("android-maven-plugin");
    // The plugin configuration is parsed from XML text, so each test passes only the elements it
    // needs, such as renameManifestPackage or proguard/skip.
    android.setConfiguration(Xpp3DomBuilder.build(new StringReader("<configuration>" + androidConfiguration + "</configuration>")));
    Build build = new Build();
    build.addPlugin(android);
    build.setDirectory(new File(dir, "target").getPath());
    // The build directory "target" and the final name "demo-1.0" give the APK path
    // target/demo-1.0.apk that the distribution test copies to.
    build.setFinalName("demo-1.0");
    Model model = new Model();
    model.setBuild(build);
    MavenProject project = new MavenProject(model);
    // Setting the pom file gives the project its base directory, against which resourceFile and
    // the tests resolve their paths.
    project.setFile(new File(dir, "pom.xml"));
    return project;
  }

  private void execute(AbstractMojo mojo, MavenProject project, String... parameters) throws Exception {
    // Set before the mojo runs so that its web API calls reach the local test server.
    System.setProperty("crashlytics.webApiUrl", standIn.url());
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("project", project);
    mojo.setPluginContext(context);
    // Because fields are set directly, these parameter values are supplied here. The varargs, read
    // as name/value pairs, then replace or add entries, as the distribution test does for its
    // emails and notes.
    Map<String, String> values = new HashMap<String, String>();
    values.put("propertiesPath", "fabric.properties");
    values.put("legacyPropertiesPath", "crashlytics.properties");
    values.put("requireUploadSuccess", "false");
    values.put("mappingFilePath", "target/proguard/mapping.txt");
    values.put("forceMappingUpload", "false");
    for (int i = 0; i < parameters.length; i += 2) values.put(parameters[i], parameters[i + 1]);
    for (Map.Entry<String, String> value : values.entrySet()) {
      try {
        // getDeclaredField looks only at the mojo's own class, so a parameter declared in a
        // superclass would be skipped like an unknown one.
        Field field = mojo.getClass().getDeclaredField(value.getKey());
        field.setAccessible(true);
        // Every value is a String, so each receiving field must be String-typed, or set throws.
        field.set(mojo, value.getValue());
      } catch (NoSuchFieldException notAParameterOfThisGoal) {
        // Each goal has its own parameters.
      }
    }
    mojo.execute();
  }

  private static File resourceFile(MavenProject project) {
    return new File(project.getBasedir(), "res/values/com_crashlytics_export_strings.xml");
  }

  @Test
  public void generateResourcesWritesTheBuildIdAndSendsTheRenamedPackage() throws Exception {
    MavenProject project = project("<renameManifestPackage>com.example.renamed</renameManifestPackage>");
    execute(new CrashlyticsGenerateResourcesMojo(), project);
    assertTrue(resourceFile(project).exists());
    String event = AndroidProjects.read(new File(standIn.server.getStorage(), "build_events.jsonl"));
    // The build event must carry the renamed package, not the one in the generated manifest.
    assertTrue(event, event.contains("\"bundle_identifier\":\"com.example.renamed\""));
  }

  @Test
  public void cleanupResourcesUploadsTheMappingOnlyWithProguard() throws Exception {
    File uploads = new File(standIn.server.getStorage(), "deobs/" + API_KEY);
    MavenProject withProguard = project("<proguard><skip>false</skip></proguard>");
    AndroidProjects.write(new File(withProguard.getBasedir(), "target/proguard/mapping.txt"), "a -> b:\n");
    execute(new CrashlyticsGenerateResourcesMojo(), withProguard);
    execute(new CrashlyticsCleanupResourcesMojo(), withProguard);
    // Cleanup removes the build-id resource file that generate wrote.
    assertFalse(resourceFile(withProguard).exists());
    // With ProGuard not skipped, the key's deobs folder holds two files after generate and
    // cleanup.
    assertEquals(2, uploads.listFiles().length);

    MavenProject skipped = project("<proguard><skip>true</skip></proguard>");
    AndroidProjects.write(new File(skipped.getBasedir(), "target/proguard/mapping.txt"), "a -> b:\n");
    execute(new CrashlyticsGenerateResourcesMojo(), skipped);
    execute(new CrashlyticsCleanupResourcesMojo(), skipped);
    assertFalse(resourceFile(skipped).exists());
    // Still two: the project with proguard skip set to true added no upload, even though it has a
    // mapping file at the same path.
    assertEquals(2, uploads.listFiles().length);
  }

  @Test
  public void uploadDistributionSendsTheApkWithItsTesters() throws Exception {
    MavenProject project = project("");
    File apk = new File(project.getBasedir(), "target/demo-1.0.apk");
    apk.getParentFile().mkdirs();
    // The source path is relative, so the test must run with the module folder as its working
    // directory.
    Files.copy(new File("src/test/resources/demo.apk").toPath(), apk.toPath());
    execute(new CrashlyticsUploadDistributionMojo(), project, "betaDistributionEmails", "ann@example.com",
        "betaDistributionReleaseNotes", "From Maven");
    RestfulWebApi api = new RestfulWebApi(standIn.url());
    // The package and versions are never passed to the goal, so the release is found under what
    // the copied APK itself declares.
    Person tester = api.getRelease(API_KEY, SECRET, "com.example.demo", "1.2", "3").people.get(0);
    assertEquals("ann@example.com", tester.email);
    assertEquals("From Maven", api.getReleaseNotes(API_KEY, SECRET, "com.example.demo", "1.2", "3").getNotes());
  }
}
