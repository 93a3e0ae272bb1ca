package com.crashlytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonGroup;
import com.crashlytics.api.ota.Release;
import com.crashlytics.tools.utils.ApkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Rule;
import org.junit.Test;

/**
 * The beta distribution calls of RestfulWebApi against the API server stand-in.
 */
public class ReleasesTest {
  static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";
  static final String SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

  @Rule public StandInServer standIn = new StandInServer(3600);

  /**
   * Collects the emails into a set so the assertions ignore order and duplicates.
   */
  private static Set<String> emails(Iterable<Person> people) {
    Set<String> emails = new HashSet<String>();
    for (Person person : people) emails.add(person.email);
    return emails;
  }

  @Test
  public void aReleaseIsUploadedAndItsAccessChanged() throws Exception {
    RestfulWebApi api = new RestfulWebApi(standIn.url());
    File apk = new File("src/test/resources/demo.apk");
    AppRelease release = ApkUtils.readBuildPropertiesFromApk(apk);
    assertEquals("com.example.demo 1.2 (3)", release.toString());

    // The atomics let the anonymous listener keep the last reported values for the asserts that
    // run after the upload returns.
    final AtomicLong heard = new AtomicLong();
    final AtomicLong total = new AtomicLong();
    assertTrue(api.createDistribution(API_KEY, SECRET, release, new DistributionData(apk, apk.lastModified()), false,
        new WebApi.UploadProgressListener() {
          @Override
          public void bytesWritten(long bytes, long totalBytes) {
            heard.set(bytes);
            total.set(totalBytes);
          }
        }));
    // The last reported count is above the APK's length and equal to the reported total, so the
    // progress covers more than the file's own bytes and ends at the total.
    assertTrue(heard.get() > apk.length());
    assertEquals(total.get(), heard.get());

    assertTrue(api.updateAccess(API_KEY, SECRET, "com.example.demo", "1.2", "3", Arrays.asList("ann@example.com"),
        Arrays.asList("qa-team"), WebApi.AccessChange.ENABLE, false));
    Release access = api.getAccessToRelease(API_KEY, SECRET, "com.example.demo", "1.2", "3");
    PersonGroup qaTeam = access.groups.get(0);
    assertEquals("enabled", qaTeam.access);
    assertEquals(2, qaTeam.releaseTesterCount);

    // Disabling the group with an empty email list leaves the individually named tester in place,
    // as the next two asserts show.
    assertTrue(api.updateAccess(API_KEY, SECRET, "com.example.demo", "1.2", "3", Collections.<String>emptyList(),
        Arrays.asList("qa-team"), WebApi.AccessChange.DISABLE, false));
    Release after = api.getRelease(API_KEY, SECRET, "com.example.demo", "1.2", "3");
    assertEquals(Collections.singleton("ann@example.com"), emails(after.people));
    assertEquals(1, after.getPeopleCount());
  }

  @Test
  public void invitedTestersJoinThePeople() throws Exception {
    RestfulWebApi api = new RestfulWebApi(standIn.url());
    assertEquals("sam@example.com", api.inviteTester(API_KEY, SECRET, "Sam", "sam@example.com").get("email"));
    Set<String> people = emails(api.getPeopleInOrganization(API_KEY, SECRET));
    assertEquals(new HashSet<String>(Arrays.asList("qa@example.com", "sam@example.com")), people);
    for (Person person : api.getPeopleInOrganization(API_KEY, SECRET)) {
      assertTrue(person.isTester());
      assertFalse(person.email.equals("qa@example.com") && !person.isStatusAccepted());
    }
    try {
      // Replacing every '0' in the secret gives a different secret of the same length, which must
      // be refused with AuthenticationException.
      api.getPeopleInOrganization(API_KEY, SECRET.replace('0', '1'));
      fail();
    } catch (AuthenticationException expected) {
    }
  }
}
