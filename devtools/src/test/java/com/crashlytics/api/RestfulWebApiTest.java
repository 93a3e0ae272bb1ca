package com.crashlytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.net.auth.OAuthClient;
import com.crashlytics.tools.android.DeveloperTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RestfulWebApi against the API server stand-in, as the IDE and the tool use it.
 */
public class RestfulWebApiTest {
  private static final String EMAIL = "dev@example.com";

  @Rule public StandInServer standIn = new StandInServer(3600);
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @After
  public void signOut() {
    // Logging out through a fresh instance works because a new instance sees the saved sign-in;
    // without this, one test's user would be seen by the next.
    new RestfulWebApi(standIn.url()).logout();
  }

  @Test
  public void passwordSignInListsWhatTheServerHoldsAndSurvivesARestart() throws Exception {
    RestfulWebApi api = new RestfulWebApi(standIn.url());
    // A wrong password gives null rather than an exception.
    assertNull(api.authenticateUser(EMAIL, "wrong"));
    User user = api.authenticateUser(EMAIL, "secret");
    assertEquals("Dana Developer", user.getName());

    assertEquals(2, api.getOrgs(false).size());
    List<App> apps = api.getApps(true);
    assertEquals(2, apps.size());
    App demo = api.getApp("a1", false);
    assertEquals("com.example.demo", demo.getBundleIdForDisplay());
    assertEquals(2, api.getIssues(demo, true).size());
    // After the call with true has loaded them, the call with false returns the same two issues,
    // ordered by display id 1 then 2.
    List<Issue> cached = api.getIssues(demo, false);
    assertEquals(2, cached.size());
    assertEquals(1, cached.get(0).getDisplayId());
    assertEquals(2, cached.get(1).getDisplayId());
    Organization side = api.getOrg("7c2b");
    assertEquals("side", side.getAlias());
    assertEquals(Boolean.FALSE, api.getEnrollments(side).get(Organization.ENROLLMENT_BETA_DISTRIBUTION));

    // A new instance, as after an IDE restart, finds the signed-in user and lists apps without
    // signing in again.
    RestfulWebApi restarted = new RestfulWebApi(standIn.url());
    assertEquals(EMAIL, restarted.getCurrentUser().getEmail());
    assertEquals(2, restarted.getApps(true).size());

    // Logout from one instance clears the stored sign-in, so another new instance finds no current
    // user.
    restarted.logout();
    assertNull(new RestfulWebApi(standIn.url()).getCurrentUser());
  }

  @Test
  public void passwordFormIsEncodedAndARefusalFreesItsConnection() throws Exception {
    // The email and password contain &, +, = and %, which must be form-encoded to reach the server
    // intact.
    assertEquals("Olu Ops", new RestfulWebApi(standIn.url()).authenticateUser("ops+lead@example.com", "a&b+c=d%e").getName());

    // With one pooled connection, the next request gets it only if the refused one handed it back.
    HttpClient client = HttpClients.custom().setMaxConnPerRoute(1).setMaxConnTotal(1)
        .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(5000).build()).build();
    OAuthClient oauth = new OAuthClient(new URI(standIn.url()));
    // The refused request runs first; if its connection stayed leased, the next getToken would
    // wait out the 5000 ms connection request timeout without one.
    assertNull(oauth.getToken(client, EMAIL, "wrong"));
    assertNotNull(oauth.getToken(client, EMAIL, "secret"));
  }

  @Test
  public void tokenSignIn() throws Exception {
    RestfulWebApi api = new RestfulWebApi(standIn.url());
    User user = api.authenticateUser(EMAIL, "secret");
    // The access token is taken from the OAuth token held inside the user's token, so it can be
    // reused on another instance.
    String accessToken = ((OAuthClient.Token) user.getToken().token).getAccessToken();

    RestfulWebApi other = new RestfulWebApi(standIn.url());
    assertEquals(EMAIL, other.authenticateWithToken(accessToken).getEmail());
    assertEquals(2, other.getOrgs(true).size());
    // An unrecognised token yields null rather than an exception.
    assertNull(other.authenticateWithToken("not-a-token"));
  }

  @Test
  public void asyncCallsAnswerThroughTheCallback() throws Exception {
    // Counts two events: the authentication, then the app list fetched from inside the first
    // callback, so fetchApps runs only once sign-in has completed.
    final CountDownLatch done = new CountDownLatch(2);
    final AtomicReference<User> user = new AtomicReference<User>();
    final AtomicReference<List<App>> apps = new AtomicReference<List<App>>();
    final RestfulWebApi api = new RestfulWebApi(standIn.url());
    api.asyncAuthenticate(EMAIL, "secret", new WebApi.ApiCallbackAdapter() {
      @Override
      public void onAuthenticated(WebApi webApi, User u) {
        user.set(u);
        done.countDown();
        api.fetchApps(new WebApi.ApiCallbackAdapter() {
          @Override
          public void onRetrievedApps(WebApi webApi, List<App> a) {
            apps.set(a);
            done.countDown();
          }
        });
      }
    });
    // Waits at most ten seconds; false means a callback never arrived.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(EMAIL, user.get().getEmail());
    assertEquals(2, apps.get().size());
  }

  @Test
  public void iconsAndFilesComeFromTheServer() throws Exception {
    RestfulWebApi api = new RestfulWebApi(standIn.url());
    DeveloperTools.setWebApi(api);
    api.authenticateUser(EMAIL, "secret");
    App demo = api.getApp("a1", true);
    BufferedImage icon = (BufferedImage) demo.getCachedIconImageOrNull();
    // Masking with 0xffffff drops the alpha byte, so only the pixel's RGB is compared.
    assertEquals(0x2e7d32, icon.getRGB(10, 10) & 0xffffff);
    // An app constructed locally rather than fetched from the server gives no cached image.
    assertNull(new App("a3", "No icon", "com.example.plain", "android", null, 0, 0, demo.getOrganization(), demo.getStatus())
        .getCachedIconImageOrNull());

    File downloaded = new File(temp.getRoot(), "icon.png");
    assertTrue(api.downloadFile(new URL(standIn.url() + demo.getIcon64URL()), downloaded));
    assertEquals(64, ImageIO.read(downloaded).getWidth());
    // A missing file gives false rather than an exception.
    assertFalse(api.downloadFile(new URL(standIn.url() + "/icons/none.png"), downloaded));
  }

  @Test
  public void softwareIsOfferedOnlyWhenNewer() throws Exception {
    RestfulWebApi api = new RestfulWebApi(standIn.url());
    String apiKey = "0123456789abcdef0123456789abcdef01234567";
    // An offer comes back only when the server's latest version, 2.0.0, is newer than the one
    // passed; passing 2.0.0 itself gives null.
    Software plugin = api.getSoftwareIntegration(apiKey, "intellij", "com.crashlytics.tools.intellij", "1.0.0");
    assertEquals("2.0.0", plugin.getLatestVersion());
    assertNull(api.getSoftwareIntegration(apiKey, "intellij", "com.crashlytics.tools.intellij", "2.0.0"));
    assertNotNull(api.getAndroidSDK(apiKey, "0.0.0").getDownloadUrl());
    assertNull(api.getAndroidSDK("0000000000000000000000000000000000000000", "0.0.0"));
  }
}
