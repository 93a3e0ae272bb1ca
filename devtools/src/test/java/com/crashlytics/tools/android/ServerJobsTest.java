package com.crashlytics.tools.android;

import static com.crashlytics.tools.android.AndroidProjects.API_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.StandInServer;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.tools.android.project.StandardAndroidProject;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tool's commands that talk to the API server, against the stand-in.
 */
public class ServerJobsTest {
  private static final String BUILD_SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

  @Rule public StandInServer standIn = new StandInServer(3600);
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @After
  public void clearServerUrl() {
    System.clearProperty("crashlytics.webApiUrl");
  }

  private File project() throws Exception {
    return AndroidProjects.create(temp.newFolder(), "", AndroidProjects.manifest(AndroidProjects.keyMetaData(API_KEY)));
  }

  private void run(File project, String serverUrl, String... args) {
    // Unlike DeveloperToolsTest.run, this also sets the server URL, so the same helper can target
    // a live or a stopped server.
    System.setProperty("crashlytics.webApiUrl", serverUrl);
    String[] all = new String[args.length + 2];
    all[0] = "-projectPath";
    all[1] = project.getPath();
    System.arraycopy(args, 0, all, 2, args.length);
    DeveloperTools.processArgs(all);
  }

  @Test
  public void uploadDeobsWithTheServerDownWarnsUnlessSuccessIsRequired() throws Exception {
    File project = project();
    File mapping = temp.newFile("mapping.txt");
    run(project, standIn.url(), "-generateResourceFile", "-storeDeobs", mapping.getPath(), "-obfuscating",
        "-obfuscator", "proguard", "-obVer", "4.7");
    File[] stored = new File(StandardAndroidProject.getDataDirectory(project), "deobs").listFiles();
    // One stored mapping gives two files, the zip and its meta.
    assertEquals(2, stored.length);

    // Server down: a warning only, unless success is required; the files wait for the next try.
    String down = "http://127.0.0.1:" + standIn.server.getPort();
    standIn.server.stop();
    // Without -requireUploadSuccess the failed upload returns normally.
    run(project, down, "-uploadDeobs");
    try {
      run(project, down, "-uploadDeobs", "-requireUploadSuccess");
      fail();
    } catch (DeveloperTools.PluginException e) {
      assertTrue(e.getMessage().contains("uploading the deobs file"));
    }
    // Both files stay in deobs after the failed attempts, ready for a later upload.
    assertEquals(2, new File(StandardAndroidProject.getDataDirectory(project), "deobs").listFiles().length);
  }

  @Test
  public void uploadDeobsReachesTheServer() throws Exception {
    File project = project();
    run(project, standIn.url(), "-generateResourceFile", "-storeDeobs", temp.newFile("mapping.txt").getPath(),
        "-obfuscating", "-obfuscator", "proguard", "-obVer", "4.7");
    run(project, standIn.url(), "-uploadDeobs", "-requireUploadSuccess");

    // Success moves both files: the server's storage holds two under the key, deobs_uploaded holds
    // two, and deobs is left empty.
    File[] onServer = new File(standIn.server.getStorage(), "deobs/" + API_KEY).listFiles();
    assertEquals(2, onServer.length);
    assertEquals(2, new File(StandardAndroidProject.getDataDirectory(project), "deobs_uploaded").listFiles().length);
    assertEquals(0, new File(StandardAndroidProject.getDataDirectory(project), "deobs").listFiles().length);
  }

  @Test
  public void uploadDistHandsTheBetaOptionsToTheRelease() throws Exception {
    File notes = temp.newFile("notes.txt");
    AndroidProjects.write(notes, "Try the new sign-in.");
    File emails = temp.newFile("emails.txt");
    AndroidProjects.write(emails, "bo@example.com\n");
    File project = project();
    // Testers come from a command-line email, an emails file and a group alias; the release notes
    // come from a file.
    run(project, standIn.url(), "-uploadDist", "src/test/resources/demo.apk", "-apiSecret", BUILD_SECRET,
        "-betaDistributionEmails", "ann@example.com", "-betaDistributionEmailsFilePath", emails.getPath(),
        "-betaDistributionGroupAliases", "qa-team", "-betaDistributionReleaseNotesFilePath", notes.getPath(),
        "-betaDistributionNotifications", "false");

    RestfulWebApi api = new RestfulWebApi(standIn.url());
    Release release = api.getRelease(API_KEY, BUILD_SECRET, "com.example.demo", "1.2", "3");
    Set<String> people = new HashSet<String>();
    for (Person person : release.people) people.add(person.email);
    assertEquals(new HashSet<String>(Arrays.asList("ann@example.com", "bo@example.com", "qa@example.com", "lee@example.com")), people);
    assertEquals("Try the new sign-in.", api.getReleaseNotes(API_KEY, BUILD_SECRET, "com.example.demo", "1.2", "3").getNotes());
    assertEquals("com.example.demo 1.2 (3)", api.getReleaseSummaries(API_KEY, BUILD_SECRET).get(0).toString());

    try {
      // A changed secret makes the upload fail, and the failure is reported as a PluginException.
      run(project, standIn.url(), "-uploadDist", "src/test/resources/demo.apk", "-apiSecret", BUILD_SECRET.replace('0', '1'));
      fail();
    } catch (DeveloperTools.PluginException e) {
      assertTrue(e.getMessage().contains("uploading the distribution"));
    }
  }

  @Test
  public void buildEventReachesTheServer() throws Exception {
    run(project(), standIn.url(), "-generateResourceFile", "-buildEvent", "-apiSecret", BUILD_SECRET,
        "-tool", "gradle", "-version", "2.1");
    File events = new File(standIn.server.getStorage(), "build_events.jsonl");
    // The event may be written after processArgs returns, so the test polls up to 100 times at 50
    // ms, about five seconds, before reading.
    for (int i = 0; i < 100 && !events.exists(); i++) Thread.sleep(50);
    String event = AndroidProjects.read(events);
    assertTrue(event, event.contains("\"bundle_identifier\":\"com.example.demo\""));
    assertTrue(event, event.contains("\"display_version\":\"1.2\"") && event.contains("\"build_version\":\"3\""));
    // The -tool and -version values arrive joined into one tool string.
    assertTrue(event, event.contains("\"tool\":\"gradle 2.1\""));
  }
}
