/*
 * Turns a user's email and password, or an earlier refresh token, into an OAuth token by POSTing
 * to a token endpoint under a fixed base URI, and signs later requests with the resulting bearer
 * token. getToken and refreshToken each build an HttpPost and pass it to fetch, which adds form
 * and JSON headers, runs it and hands back the body stream only for a 200 reply. parse then reads
 * that stream as a JSON object into a Token. Every failure along this path is logged and turned
 * into null, so callers must check the result before using it.
 */
package com.crashlytics.api.net.auth;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class OAuthClient {
  private static final String TOKEN_ENDPOINT = "/oauth/token?grant_type=password";
  private static final String REFRESH_TOKEN_ENDPOINT = "/oauth/token?grant_type=refresh_token";
  private static final String USERNAME_QUERY = "&username=";
  private static final String PASSWORD_QUERY = "&password=";
  private static final String REFRESH_TOKEN_QUERY = "&refresh_token=";
  /**
   * Joining with "%20" gives "&scope=organizations%20apps%20issues", a URL-encoded space between
   * the three scopes, ready to append to the query.
   */
  private static final String DEFAULT_SCOPE_QUERY = "&scope="
      + Joiner.on("%20").join("organizations", "apps", "issues");
  private static final String UTF8 = "UTF-8";

  private final URI _baseUri;

  /**
   * Immutable holder for the four fields of a token reply; expiresIn is kept exactly as the server
   * sent it in "expires_in".
   */
  public static final class Token {
    private final String _accessToken;
    private final String _refreshToken;
    private final String _tokenType;
    private final long _expiresIn;

    public Token(String accessToken, String refreshToken, String tokenType, long expiresIn) {
      _accessToken = accessToken;
      _refreshToken = refreshToken;
      _tokenType = tokenType;
      _expiresIn = expiresIn;
    }

    public String getAccessToken() {
      return _accessToken;
    }

    public String getRefreshToken() {
      return _refreshToken;
    }

    public String getTokenType() {
      return _tokenType;
    }

    public long getExpiresIn() {
      return _expiresIn;
    }

    /**
     * Prints every field, so the output contains both token strings in plain text.
     */
    @Override
    public String toString() {
      return
          "{ accessToken=" + this._accessToken + ", "
              + "refreshToken=" + this._refreshToken + ", "
              + "tokenType=" + this._tokenType + ", "
              + "expiresIn=" + this._expiresIn + " }";
    }

  }

  public OAuthClient(URI baseUri) {
    this._baseUri = baseUri;
  }

  public URI getBaseUrl() {
    return _baseUri;
  }

  /**
   * Fetches an access token using the user's email and password
   */
  public Token getToken(HttpClient client, String username, String password) {
    InputStream stream = null;
    try {
      // The grant type and scope travel in the query string while the credentials go in the form
      // body; a string that is not a valid URI throws URISyntaxException, which is handled below.
      HttpPost post = new HttpPost(new URI(_baseUri + TOKEN_ENDPOINT + DEFAULT_SCOPE_QUERY));
      // The body is a form string that starts with '&', e.g. "&username=a&password=b", with the
      // values URL-encoded so that '&', '+', '%' and '=' reach the server as typed.
      StringEntity uriEntity = new StringEntity(USERNAME_QUERY + URLEncoder.encode(username, UTF8)
          + PASSWORD_QUERY + URLEncoder.encode(password, UTF8));
      post.setEntity(uriEntity);
      // A null stream means a non-200 reply or an I/O failure. The finally block still runs, and
      // commons-io closeQuietly accepts null.
      if ((stream = fetch(client, post)) == null) return null;
      return parse(stream);
    } catch (URISyntaxException e) {
      DeveloperTools.logE("Crashlytics encountered a bad URI", e);
      return null;
    } catch (UnsupportedEncodingException e) {
      DeveloperTools.logE("Crashlytics doesn't support this encoding", e);
      return null;
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * Fetches an access token using the user's prior refresh token
   */
  public Token refreshToken(HttpClient client, Token token) {
    // A null token returns null at once, without any network call.
    if (token == null) return null;
    InputStream stream = null;
    try {
      // Here the refresh token is carried in the query string and the POST has no body at all.
      HttpPost post = new HttpPost(new URI(_baseUri + REFRESH_TOKEN_ENDPOINT + REFRESH_TOKEN_QUERY + token.getRefreshToken()));
      if ((stream = fetch(client, post)) == null) return null;
      return parse(stream);
    } catch (URISyntaxException e) {
      DeveloperTools.logE("Crashlytics encountered a bad URI", e);
      return null;
    } finally {
      if (stream != null) IOUtils.closeQuietly(stream);
    }
  }

  /**
   * On a 200 reply, returns the live content stream of the response, which the caller then owns
   * and must close. Any other status, or a protocol or I/O exception, yields null.
   */
  private static InputStream fetch(HttpClient client, HttpPost post) {
    try {
      post.addHeader("Content-Type", "application/x-www-form-urlencoded");
      post.addHeader("Accept", "application/json");
      // The query is left out of the log since it may carry the refresh token
      DeveloperTools.logD("REQUEST: " + post.getURI().getPath());
      HttpResponse response = client.execute(post);

      // The server's request id is logged with the status so a reply can be matched to server-side
      // logs; it is shown as "null" when the header is absent.
      Header requestIdHeader = response.getFirstHeader("X-Request-Id");
      String reqId = requestIdHeader == null ? "null" : requestIdHeader.getValue();
      DeveloperTools.logD("RESPONSE: " + response.getStatusLine().getStatusCode() + " [reqId=" + reqId + "]");
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        // The refused body is read to its end, so the pooled connection is released.
        EntityUtils.consumeQuietly(response.getEntity());
        return null;
      }
      HttpEntity entity = response.getEntity();

      return entity.getContent();
    } catch (ClientProtocolException e) {
      DeveloperTools.logE("Crashlytics encountered a client protocol exception", e);
    } catch (IOException e) {
      DeveloperTools.logE("Crashlytics encountered an IO exception", e);
    }
    return null;
  }

  /**
   * setHeader replaces any existing Authorization header rather than adding a second one. The same
   * request object is mutated and returned, so calls can be chained.
   */
  public static HttpRequestBase sign(HttpRequestBase request, Token token) {
    request.setHeader("Authorization", "Bearer " + token.getAccessToken());
    return request;
  }

  /**
   * Expects a JSON object at the top level; json-simple reads integers as Long. "expires_in" must
   * be present, because its Long is unboxed into the long field of Token.
   */
  private static Token parse(InputStream stream) {
    try {
      JSONParser parser = new JSONParser();
      JSONObject parsedObject =
          (JSONObject) parser.parse(new InputStreamReader(stream, Charset.forName("UTF-8")));
      return new Token(
          (String) parsedObject.get("access_token"),
          (String) parsedObject.get("refresh_token"),
          (String) parsedObject.get("token_type"),
          (Long) parsedObject.get("expires_in"));
    } catch (ParseException e) {
      DeveloperTools.logE("Crashlytics couldn't extract the token", e);
    } catch (IOException e) {
      DeveloperTools.logE("Crashlytics couldn't extract the token", e);
    }
    return null;
  }
}
