package com.crashlytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.crashlytics.api.net.auth.OAuthClient;

import org.junit.Rule;
import org.junit.Test;

/**
 * A password sign-in renews its expired token with the refresh token and saves the new one.
 */
public class ExpiredTokenTest {
  @Rule public StandInServer standIn = new StandInServer(1);

  @Test
  public void anExpiredTokenIsRenewed() throws Exception {
    RestfulWebApi api = new RestfulWebApi(standIn.url());
    String first = ((OAuthClient.Token) api.authenticateUser("dev@example.com", "secret").getToken().token).getAccessToken();
    // The wait lets the first access token expire before getOrgs sends it.
    Thread.sleep(1500);
    try {
      assertEquals(2, api.getOrgs(true).size());
      String renewed = ((OAuthClient.Token) api.getCurrentUser().getToken().token).getAccessToken();
      assertNotEquals(first, renewed);
      // A second client on the same server reads the saved sign-in, so this checks that the
      // renewed token was stored and not just held by this client.
      assertEquals(renewed, ((OAuthClient.Token) new RestfulWebApi(standIn.url()).getCurrentUser().getToken().token).getAccessToken());
    } finally {
      api.logout();
    }
  }
}
