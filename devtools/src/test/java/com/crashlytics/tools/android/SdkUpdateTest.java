package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DefaultSDKManager keeping the SDK cache from the API server stand-in.
 */
public class SdkUpdateTest {
  private static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";
  private static final String OTHER_API_KEY = "fedcba9876543210fedcba9876543210fedcba98";

  @Rule public StandInServer standIn = new StandInServer(3600);
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Writes an empty jar whose manifest gives the version as the Specification-Version of the
   * com/crashlytics/android/ section, which FileBasedSDK.getVersion reads back.
   */
  private static File sdkJar(File file, String version) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    Attributes section = new Attributes();
    section.put(Attributes.Name.SPECIFICATION_VERSION, version);
    manifest.getEntries().put("com/crashlytics/android/", section);
    new JarOutputStream(new FileOutputStream(file), manifest).close();
    return file;
  }

  @Test
  public void theCacheFollowsTheServerAndFeedsProjects() throws Exception {
    DeveloperTools.setWebApi(new RestfulWebApi(standIn.url()));
    // A one-element array, so the anonymous subclass can change a flag that the test also reads.
    final boolean[] flag = {false};
    ReleaseNotesManager notes = new ReleaseNotesManager(temp.newFolder("data")) {
      public String getReleaseNotesUrl() { return standIn.url() + "/downloads/sdk/release_notes.html"; }
      public String getBuiltInReleaseNotesPath() { return null; }
      public boolean hasReleaseNotesUpdate() { return flag[0]; }
      public void setHasReleaseNotesUpdate(boolean hasUpdate) { flag[0] = hasUpdate; }
    };
    File sdks = temp.newFolder("sdks");
    DefaultSDKManager manager = new DefaultSDKManager(sdks, notes);
    final AtomicInteger heard = new AtomicInteger();
    manager.addSDKManagerListener(new SDKManagerListener() {
      public void onNewReleaseNotesAvailable() { heard.incrementAndGet(); }
    });

    assertTrue(manager.updateCachedSDK(DeveloperTools.getWebApi(), API_KEY));
    // The SDK is cached as crashlytics.jar in a folder named after the key.
    assertEquals("1.1.2", new FileBasedSDK(new File(sdks, API_KEY + "/crashlytics.jar")).getVersion());
    assertTrue(manager.isSdkAvailable(API_KEY));
    // The first download brought new notes, so the listener was called once and the flag was set.
    assertEquals(1, heard.get());
    assertTrue(flag[0]);

    // Nothing newer: nothing is downloaded and nobody is told.
    assertFalse(manager.updateCachedSDK(DeveloperTools.getWebApi(), API_KEY));
    assertEquals(1, heard.get());

    // The same notes, once read, are no news.
    flag[0] = false;
    // A second key downloads its own SDK, but because the flag was reset by hand and stays false,
    // the notes were not treated as new.
    assertTrue(manager.updateCachedSDK(DeveloperTools.getWebApi(), OTHER_API_KEY));
    assertFalse(flag[0]);
    assertEquals(1, heard.get());

    File older = sdkJar(temp.newFile("older.jar"), "1.0.9");
    // An older 1.0.9 jar is overwritten with the cached 1.1.2 and the call returns true; a newer
    // 1.2.0 jar is left alone and the call returns false.
    assertTrue(manager.copyCachedSDK(API_KEY, new FileBasedSDK(older)));
    assertEquals("1.1.2", new FileBasedSDK(older).getVersion());
    File newer = sdkJar(temp.newFile("newer.jar"), "1.2.0");
    assertFalse(manager.copyCachedSDK(API_KEY, new FileBasedSDK(newer)));
    assertEquals("1.2.0", new FileBasedSDK(newer).getVersion());

    String unknownKey = "1111111111111111111111111111111111111111";
    // This key gets no download, and no SDK is reported available for it.
    assertFalse(manager.updateCachedSDK(DeveloperTools.getWebApi(), unknownKey));
    assertFalse(manager.isSdkAvailable(unknownKey));
  }
}
