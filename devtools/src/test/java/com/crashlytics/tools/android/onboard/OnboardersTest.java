/*
 * Runs each onboarder on small inputs, applies its single CodeChange and checks the text that
 * results. The applied helper insists on exactly one change, applies it and reads back the
 * target's code. onboardGradle runs AndroidGradleOnboarder over in-memory text, and
 * assertOnboarded re-parses the result to check that each addition ends the right closure.
 * assertOnboarded then runs the onboarder again and expects identical text. File-based tests write
 * into a TemporaryFolder and read the files back, so the writes of FileCode and of the providers
 * are what get checked.
 */
package com.crashlytics.tools.android.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.tools.android.AndroidProjects;
import com.crashlytics.tools.android.project.ManifestFileProvider;
import com.crashlytics.tools.android.project.ResourceFileProvider;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The onboarders as the library joins them, on project files and on the bundled examples.
 */
public class OnboardersTest {
  /**
   * OTHER_KEY differs from KEY, so the manifest test can tell whether INJECT_API_KEY replaced the
   * old value.
   */
  private static final String KEY = AndroidProjects.API_KEY;
  private static final String OTHER_KEY = "fedcba9876543210fedcba9876543210fedcba98";
  /**
   * Its user, password and URL are the three values that must land in gradle.properties.
   */
  private static final Repository REPOSITORY = new Repository("https://repo.example.com/sdk", "user", "pw");

  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Applying writes into the change's target, so the returned code is the edited text, not the
   * original.
   */
  private static String applied(List<CodeChange> changes) throws Exception {
    assertEquals(1, changes.size());
    changes.get(0).applyChange();
    return changes.get(0).getTarget().getCode();
  }

  /**
   * The parser and the StubCode are built from the same string, so the positions the parser finds
   * index the code being edited.
   */
  private static String onboardGradle(String gradle) throws Exception {
    return applied(new AndroidGradleOnboarder(OnboardingConstants.BUILDSCRIPT_REPOSITORY, REPOSITORY,
        Collections.singletonList(OnboardingConstants.CRASHLYTICS_MODULE),
        new GradleParser(new GradleTokenizer(gradle)), new StubCode(gradle)).getCodeChanges());
  }

  /**
   * By default the top-level repositories must pass the password property, which the properties
   * onboarder writes.
   */
  private static void assertOnboarded(String gradle) throws Exception {
    assertOnboarded(gradle, "password TWITTERSDK_REPOSITORY_PASSWORD");
  }

  /** The plugin, the repositories and the dependency stand where Gradle reads them. */
  private static void assertOnboarded(String gradle, String moduleRepository) throws Exception {
    // The output is parsed afresh, so the positions include everything that was inserted.
    GradleParser parser = new GradleParser(new GradleTokenizer(gradle));
    assertTrue(gradle, parser.findTokenSet(GradleParser.CRASHLYTICS_PLUGIN_STRINGS).wasFound());
    int buildscriptDependencies = parser.findNestedClosuresEnding("buildscript", "dependencies").getPosition();
    // findNestedClosuresEnding lies just after the last content, so endsWith proves the classpath
    // line is the last entry in buildscript dependencies.
    assertTrue(gradle, gradle.substring(0, buildscriptDependencies).endsWith("classpath 'com.crashlytics.tools.gradle:crashlytics-gradle:1.+'"));
    int buildscriptRepositories = parser.findNestedClosuresEnding("buildscript", "repositories").getPosition();
    assertTrue(gradle, gradle.substring(0, buildscriptRepositories).endsWith("maven { url 'https://maven.crashlytics.com/public' }"));
    // This is the inside of the top-level repositories, from just past its brace to its ending.
    String repositories = gradle.substring(parser.findNestedClosures("repositories").getPosition(),
        parser.findNestedClosuresEnding("repositories").getPosition());
    assertTrue(gradle, repositories.contains(moduleRepository));
    int dependencies = parser.findNestedClosuresEnding("dependencies").getPosition();
    assertTrue(gradle, gradle.substring(0, dependencies).endsWith("compile 'com.crashlytics.android:crashlytics:1.+'"));
    // Onboarding must be idempotent: a second run still yields one change, but applying it leaves
    // the text equal.
    assertTrue(onboardGradle(gradle).equals(gradle));
  }

  @Test
  public void buildGradleInEachShape() throws Exception {
    // Three shapes are tried. The first has only the apply line, so every closure must be created.
    // The second has an empty buildscript and existing repositories, and the third hides braces in
    // comments before and after real closures.
    assertOnboarded(onboardGradle("apply plugin: 'android'\n"));
    assertOnboarded(onboardGradle("buildscript {\n}\n\napply plugin: \"com.android.application\"\n\nrepositories {\n    mavenCentral()\n}\n"));
    assertOnboarded(onboardGradle("// build {\nbuildscript {\n    repositories { jcenter() }\n    dependencies {\n    }\n}\n"
        + "apply plugin: 'android'\ndependencies {\n    compile 'a:b:1' // }\n}\n"));
    // Without the Android plugin there is nowhere to apply the plugin, and the caller is told so.
    try {
      // fail() is reached only if no OnboardException is thrown.
      onboardGradle("buildscript {}\n");
      fail();
    } catch (OnboardException expected) {
    }
  }

  @Test
  public void gradlePropertiesGetTheRepositoryValues() throws Exception {
    File properties = temp.newFile("gradle.properties");
    // The file starts with an unrelated property and a stale user value.
    AndroidProjects.write(properties, "org.gradle.daemon=true\nTWITTERSDK_REPOSITORY_USER=old");
    applied(new AndroidGradlePropertiesOnboarder(REPOSITORY, new FileCode(properties)).getCodeChanges());
    // The user value is replaced in place. The password and URL follow it, each on its own line,
    // and the daemon line is kept.
    assertEquals("org.gradle.daemon=true\nTWITTERSDK_REPOSITORY_USER=user\nTWITTERSDK_REPOSITORY_PASSWORD=pw"
        + "\nTWITTERSDK_REPOSITORY_URL=https://repo.example.com/sdk", AndroidProjects.read(properties));
    // Once the values match, a new run reports an empty change.
    assertTrue(new AndroidGradlePropertiesOnboarder(REPOSITORY, new FileCode(properties)).getCodeChanges().get(0).isEmpty());
  }

  @Test
  public void manifestModes() throws Exception {
    File manifest = temp.newFile("AndroidManifest.xml");
    // The original text is kept, so each mode below can start from the same manifest.
    String original = AndroidProjects.manifest("");
    AndroidProjects.write(manifest, original);
    ManifestFileProvider provider = new ManifestFileProvider(manifest);

    // In this mode only the permission is inserted, with blank lines around it, before the
    // application element.
    String permissionOnly = applied(new ManifestOnboarder(provider, KEY, ManifestOnboarder.OnboardType.INJECT_INTERNET_PERMISSION).getCodeChanges());
    assertTrue(permissionOnly.contains("/>\n\n    <uses-permission android:name=\"android.permission.INTERNET\"/>\n\n    <application"));
    assertFalse(permissionOnly.contains("ApiKey"));

    // The file is restored, so INJECT_BOTH starts without the permission.
    AndroidProjects.write(manifest, original);
    applied(new ManifestOnboarder(provider, KEY, ManifestOnboarder.OnboardType.INJECT_BOTH).getCodeChanges());
    // The provider's data reflects what was written to the file.
    assertTrue(provider.getManifestData().usesPermission("android.permission.INTERNET"));
    assertEquals(KEY, provider.getManifestData().getApiKey().get());

    // The manifest already holds KEY, and asserting that KEY is gone shows the key is replaced,
    // not added a second time.
    String replaced = applied(new ManifestOnboarder(provider, OTHER_KEY, ManifestOnboarder.OnboardType.INJECT_API_KEY).getCodeChanges());
    assertEquals(OTHER_KEY, provider.getManifestData().getApiKey().get());
    assertFalse(replaced.contains(KEY));
    // Parsing throws if the edit left the manifest malformed.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest);

    // Directions are applied to a bundled example, not to the provider's file, so the expected
    // text carries the example's own attributes and indentation.
    String directions = applied(new ManifestOnboarder(provider, KEY, ManifestOnboarder.OnboardType.INJECT_BOTH).getCodeChangeDirections());
    assertTrue(directions.contains("android:targetSdkVersion=\"15\" />\n  <uses-permission android:name=\"android.permission.INTERNET\"/>\n    <application"));
    assertTrue(directions.contains("</activity>\n  <meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"" + KEY + "\"/>\n\n    </application>"));
  }

  @Test
  public void layoutGetsTheLoginButton() throws Exception {
    File layout = temp.newFile("activity_main.xml");
    AndroidProjects.write(layout, "<RelativeLayout xmlns:android=\"http://schemas.android.com/apk/res/android\">\n</RelativeLayout>\n");
    // The button goes right after the root start tag, after one blank line.
    String changed = applied(new ResourceOnboarder(new ResourceFileProvider(layout)).getCodeChanges());
    assertTrue(changed.startsWith("<RelativeLayout xmlns:android=\"http://schemas.android.com/apk/res/android\">\n\n"
        + "        <com.twitter.sdk.android.core.identity.TwitterLoginButton\n"));
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout);

    // No provider is needed for the directions.
    String directions = applied(new ResourceOnboarder(null).getCodeChangeDirections());
    assertTrue(directions.contains("tools:context=\".MainActivity\">\n\n        <com.twitter"));
  }

  @Test
  public void directionsOfTheClassAndBuildGradle() throws Exception {
    // Only the directions path is exercised, so the changes list is empty.
    ClassOnboarder classOnboarder = new ClassOnboarder() {
      @Override
      public List<CodeChange> getCodeChanges() {
        return Collections.emptyList();
      }
    };
    String activity = applied(classOnboarder.getCodeChangeDirections());
    assertTrue(activity.contains("import android.app.Activity;\nimport com.crashlytics.android.Crashlytics;\n"));
    assertTrue(activity.contains("super.onCreate(savedInstanceState);\n    Crashlytics.start(this);\n\n"));

    // The directions for build.gradle must pass the same placement checks. Here the module
    // repository is the public maven line, not the credential properties.
    assertOnboarded(applied(new AndroidGradleOnboarder(null, null, null, null, null).getCodeChangeDirections()),
        "maven { url 'https://maven.crashlytics.com/public' }");
  }

  @Test
  public void commandLineChainOnAProjectFolder() throws Exception {
    File dir = temp.newFolder();
    File gradle = new File(dir, "build.gradle");
    File properties = new File(dir, "gradle.properties");
    File manifest = new File(dir, "AndroidManifest.xml");
    AndroidProjects.write(gradle, "apply plugin: 'android'\n");
    AndroidProjects.write(properties, "");
    AndroidProjects.write(manifest, AndroidProjects.manifest(""));
    // The first factory gets null as its final argument, and the second gets KEY.
    CommandLineOnboarderFactory factory = new CommandLineOnboarderFactory(REPOSITORY, new FileCode(gradle),
        new FileCode(properties), new ManifestFileProvider(manifest), KEY, null);

    List<CodeChange> changes = factory.createOnboarder(Arrays.asList(OnboardingConstants.CRASHLYTICS_MODULE)).getCodeChanges();
    // Changes come in the order build.gradle, gradle.properties, AndroidManifest.xml, each titled
    // with its count of additions.
    assertEquals(Arrays.asList("build.gradle (4 additions)", "gradle.properties (3 additions)", "AndroidManifest.xml (2 additions)"),
        Arrays.asList(changes.get(0).getPrettyTitle(), changes.get(1).getPrettyTitle(), changes.get(2).getPrettyTitle()));
    // Every target is a FileCode, so applying writes to disk before the read-back.
    for (CodeChange change : changes) change.applyChange();
    assertOnboarded(AndroidProjects.read(gradle));

    factory = new CommandLineOnboarderFactory(REPOSITORY, new FileCode(gradle), new FileCode(properties),
        new ManifestFileProvider(manifest), KEY, KEY);
    // With the files already onboarded and KEY as the final argument, every change must be empty.
    for (CodeChange change : factory.createOnboarder(Arrays.asList(OnboardingConstants.CRASHLYTICS_MODULE)).getCodeChanges()) {
      assertTrue(change.toString(), change.isEmpty());
    }
  }

  @Test
  public void prettyTitlesCountAdditionsAndChanges() {
    CodeChange.BlockChange insertion = new CodeChange.Insertion(0, "a");
    // A deletion and an insertion at the same spot count as one change.
    assertEquals("t (1 change)", new CodeChange("t", new StubCode("xy"),
        Arrays.asList(new CodeChange.Deletion(0, 1), insertion)).getPrettyTitle());
    // Insertions alone count as additions: two here. The same Insertion object is reused from the
    // first change.
    assertEquals("t (2 additions)", new CodeChange("t", new StubCode("xy"),
        Arrays.asList(insertion, new CodeChange.Insertion(1, "b"))).getPrettyTitle());
    assertEquals("t (no additions)", CodeChange.createEmptyChange("t").getPrettyTitle());
  }
}
