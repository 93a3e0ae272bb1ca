/*
 * Talks to the Crashlytics web API over Apache HttpClient. It signs users in by password (OAuth)
 * or by access token, lists organizations, Android apps and issues, looks up SDK and integration
 * versions, and drives the release, tester and build-event endpoints keyed by API key and build
 * secret. Most JSON calls go through getJSON or postJSON into requestJSON. That method adds the
 * shared headers, picks a proxy from system properties by URI scheme, builds a fresh client,
 * retries once after a token refresh on 401, and turns the status into parsed JSON, null or
 * AuthenticationException. The signed-in user and the organization, app and issue caches are
 * shared state, guarded by synchronized methods. The user and organization list are also written
 * as JSON files under the data root and read back in the constructor.
 */
package com.crashlytics.api;

import com.crashlytics.api.net.auth.OAuthClient;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonJsonTransform;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseJsonTransform;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseSummariesJsonTransform;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Methods that touch the session or the caches are synchronized on this instance. The async
 * helpers start one new thread per call, and they call the callback on that thread, not on the
 * caller's.
 */
public class RestfulWebApi implements WebApi {
  /**
   * Sent as the event_type_equals query value and used as the second element of an issues cache
   * key, so the two kinds are fetched and cached separately.
   */
  private static final String FATAL_TYPE = "fatal";
  private static final String NONFATAL_TYPE = "nonfatal";
  
  /**
   * ProtocolScheme reads these when each request is built. The user and password properties are
   * used only for proxy authentication in ProxySettings.getClient.
   */
  private static final String HTTP_PROXY_PORT_PROP = "http.proxyPort";
  private static final String HTTP_PROXY_HOST_PROP = "http.proxyHost";
  private static final String HTTP_PROXY_USER_PROP = "http.proxyUser";
  private static final String HTTP_PROXY_PASSWORD_PROP = "http.proxyPassword";
  private static final String HTTPS_PROXY_PORT_PROP = "https.proxyPort";
  private static final String HTTPS_PROXY_HOST_PROP = "https.proxyHost";
  private static final String HTTPS_PROXY_USER_PROP = "https.proxyUser";
  private static final String HTTPS_PROXY_PASSWORD_PROP = "https.proxyPassword";
  /**
   * Maps a URL scheme to the standard JVM proxy system properties for that scheme. Other has no
   * properties, so every getter returns null and requests to such a URL go without a proxy.
   */
  public enum ProtocolScheme {
    HTTP(HTTP_PROXY_HOST_PROP, HTTP_PROXY_USER_PROP, HTTP_PROXY_PASSWORD_PROP, HTTP_PROXY_PORT_PROP),
    HTTPS(HTTPS_PROXY_HOST_PROP, HTTPS_PROXY_USER_PROP, HTTPS_PROXY_PASSWORD_PROP, HTTPS_PROXY_PORT_PROP),
    Other(null, null, null, null);
    /**
     * All four are null for Other, which is what makes its getters return null.
     */
    private String _proxyHostProp;
    private String _proxyUserProp;
    private String _proxyPasswordProp;
    private String _proxyPortProp;
    private ProtocolScheme(String hostProp, String userProp, String passwordProp, String portProp) {
      _proxyHostProp = hostProp;
      _proxyUserProp = userProp;
      _proxyPasswordProp = passwordProp;
      _proxyPortProp = portProp;
    }
    /**
     * Used by requestJSON, so the scheme comes from the exact URI being requested.
     */
    public static ProtocolScheme getType(HttpRequestBase request) {
      return getType(request.getURI().getScheme());
    }
    /**
     * Used for the file upload and download calls, which start from a URL rather than a built
     * request.
     */
    public static ProtocolScheme getType(URL url) {
      return getType(url.getProtocol());
    }
    /**
     * Matching ignores case, so "https" and "HTTPS" both give HTTPS. A null scheme, as a relative
     * URI returns, throws NullPointerException here.
     */
    public static ProtocolScheme getType(String protocolString) {
      if (protocolString.equalsIgnoreCase("HTTP")) {
        return HTTP;
      } else if (protocolString.equalsIgnoreCase("HTTPS")) {
        return HTTPS;
      } else {
        return Other;
      }
    }
    /**
     * System properties are read on every call, so a proxy set or cleared at runtime applies to
     * the next request.
     */
    public String getHost() {
      return _proxyHostProp == null ? null :
        System.getProperty(_proxyHostProp);
    }
    public String getUser() {
      return _proxyUserProp == null ? null :
        System.getProperty(_proxyUserProp);
    }
    public String getPassword() {
      return _proxyPasswordProp == null ? null :
        System.getProperty(_proxyPasswordProp);      
    }
    public String getPort() {
      return _proxyPortProp == null ? null :
        System.getProperty(_proxyPortProp);
    }
  }
  
  private static final String ACCEPT_HEADER = "Accept";
  private static final String USER_AGENT_HEADER = "User-Agent";
  /**
   * applyCommonHeadersTo adds this header to every request that passes through it.
   */
  private static final String DEV_TOKEN_HEADER = "X-CRASHLYTICS-DEVELOPER-TOKEN";
  
  /**
   * Carries the raw token of a token sign-in. Password sign-ins sign requests through OAuthClient
   * instead.
   */
  private static final String ACCESS_TOKEN_HEADER = "X-CRASHLYTICS-ACCESS-TOKEN";
  /**
   * Read only from responses, to tag log lines and authentication error messages.
   */
  private static final String REQUEST_ID_HEADER = "X-Request-Id";
  /**
   * Sent by the build-event, distribution, tester and release calls, which are authorized by API
   * key plus this secret rather than by a user session.
   */
  private static final String BUILD_SECRET_HEADER = "X-CRASHLYTICS-BUILD-SECRET";
  private static final String CLIENT_TYPE_HEADER = "X-CRASHLYTICS-CLIENT-TYPE";
  private static final String CLIENT_VERSION_HEADER = "X-CRASHLYTICS-CLIENT-VERSION";
  private static final String ENVIRONMENT_ID_HEADER = "X-CRASHLYTICS-ENVIRONMENT-ID";
  private static final String ENVIRONMENT_VERSION_HEADER = "X-CRASHLYTICS-ENVIRONMENT-VERSION";
  private static final String TOOL_ID_HEADER = "X-CRASHLYTICS-TOOL-ID";
  private static final String TOOL_VERSION_HEADER = "X-CRASHLYTICS-TOOL-VERSION";
  private static final String OS_HEADER = "X-CRASHLYTICS-OS";
  
  private static final String DEV_TOKEN = "YOUR_DEVELOPER_TOKEN";
  private static final String APPLICATION_JSON = "application/json";
  private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
  private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
  /**
   * Cache file names are built as tag plus ".json" under the data root, so USER_TAG gives
   * User.json and ORGS_TAG gives Orgs.json.
   */
  private static final String USER_TAG = "User";
  private static final String ORGS_TAG = "Orgs";
  private static final String JSON_FILE_EXTENSION = ".json";
  /**
   * The same charset encodes request bodies and cache files and decodes response bodies.
   */
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  
  /**
   * Null while signed out. Its token is an OAuthClient.Token after a password sign-in and a String
   * after a token sign-in, and applyCommonHeadersTo, saveUser and refreshToken branch or cast on
   * that difference.
   */
  private User       _user     = null;
  private String     _baseApiUrl;
  
  /**
   * Null means not yet fetched. A non-null list is handed out as an unmodifiable view until a
   * clearCache call replaces it.
   */
  private List<App>  _appsCache        = null;
  private List<Organization> _orgsCache = null;
  // Keyed by app and issue type, so an app's crashes and non-fatals are cached apart.
  private Map<List<Object>, List<Issue>> _issuesCache;
  /**
   * Finished threads stay in the list, and joining them returns at once. The copy-on-write list
   * lets awaitBuildEvents iterate while other threads add new events.
   */
  private final List<Thread> _buildEvents = new CopyOnWriteArrayList<Thread>();
  
  /**
   * Each of these becomes a request header only when it is non-null.
   */
  private String     _userAgent;
  private String     _clientType;
  private String     _clientVersion;
  private String     _environmentId;
  private String     _environmentVersion;
  private String     _toolId;
  private String     _toolVersion;
  private String     _operatingSystem;
  
  /**
   * Holds the proxy settings for one scheme and turns them into a request config and a client.
   * Host and port must both be set for a proxy to be used.
   */
  public static class ProxySettings {
    private final String _proxyHost;
    private final Integer _proxyPort;
    private final String _proxyUser;
    private final String _proxyPassword;
    public ProxySettings(String proxyHost, Integer proxyPort, String proxyUser, String proxyPassword) {
      _proxyHost = proxyHost;
      _proxyPort = proxyPort;
      _proxyUser = proxyUser;
      _proxyPassword = proxyPassword;
    }

    /**
     * A missing port property leaves the port null. A port that isn't an integer, such as "80a",
     * fails the whole request with IOException instead of silently skipping the proxy.
     */
    public static ProxySettings create(ProtocolScheme scheme) throws IOException {
      String proxyHost = scheme.getHost();
      String proxyUser = scheme.getUser();
      String proxyPassword = scheme.getPassword();
      String proxyPortString = scheme.getPort();
      // Stays null when the property is unset. A value of "8080" parses to 8080.
      Integer proxyPort = null;
      if (proxyPortString != null) {
        try {
          proxyPort = Integer.parseInt(proxyPortString);
        } catch (NumberFormatException e) {
          throw new IOException("Crashlytics could not read proxy port string.");
        }
      }
      return new ProxySettings(proxyHost, proxyPort, proxyUser, proxyPassword);
    }

    /**
     * A proxy is used only when both host and port are set. A host with no port falls back to the
     * default config, which means a direct connection.
     */
    public RequestConfig getConfig() {
      // For example, host "proxy.local" with port 3128 routes through proxy.local:3128. Host
      // "proxy.local" with no port goes direct.
      if (_proxyHost != null && _proxyPort != null) {
        DeveloperTools.logD("Crashlytics using custom proxy settings: " + _proxyHost +":"+_proxyPort);
        HttpHost proxy = new HttpHost(_proxyHost, _proxyPort);
        return RequestConfig.custom().setProxy(proxy).build();
      } else {
        return RequestConfig.DEFAULT;
      }
    }

    /**
     * Proxy credentials are attached only when host, port, user and password are all present. The
     * AuthScope limits them to that proxy's host and port. Each call builds a new client.
     */
    public HttpClient getClient() throws IOException {
      if (_proxyHost != null && _proxyPort != null && _proxyUser != null && _proxyPassword != null) {
        DeveloperTools.logD("Crashlytics using proxy auth:" + _proxyUser);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        Credentials credentials = new UsernamePasswordCredentials(_proxyUser, _proxyPassword);
        AuthScope authScope = new AuthScope(_proxyHost, _proxyPort);
        credsProvider.setCredentials(authScope, credentials);
        return HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
      }
      else {
        return HttpClients.createDefault();
      }
    }
    
  }
  
  public RestfulWebApi() {
    // Uses the DEFAULT_BASE_API_URL constant as the server root.
    this(DEFAULT_BASE_API_URL);
  }
  
  /**
   * Restores any user and organizations saved on disk by an earlier login, so a session survives a
   * restart without a network call.
   */
  public RestfulWebApi(String baseApiUrl) {
    _baseApiUrl = baseApiUrl;
    // The issues cache starts empty, while the app and organization caches stay null until fetched
    // or restored.
    _issuesCache = new HashMap<List<Object>, List<Issue>>();
    // Runs last, after the base URL is set, and may fill _user and _orgsCache from files.
    loadUserFromCache();
  }
  
  /**
   * Clears the user in memory and deletes the saved user and organization files, so the next start
   * doesn't restore this session.
   */
  @Override
  final public synchronized void logout() {
    // The in-memory user is cleared first, so requests made after this carry no user token.
    setUser(null);
    deleteFileInCache(USER_TAG);
    deleteFileInCache(ORGS_TAG);
    // Dropping both lists forces the next getOrgs or getApps to fetch again for whoever signs in
    // next.
    _appsCache = null;
    _orgsCache = null;
  }
  
  @Override
  public synchronized void setUserAgent(String userAgent) {
    _userAgent = userAgent;
  }

  /**
   * Gets an OAuth token for the email and password, then the user and organizations with it. The
   * session is saved, so the next RestfulWebApi restores it. Wrong credentials give null.
   */
  @Override
  final public synchronized User authenticateUser(String email, String password) throws IOException {
    // Signing out first means the session request below is authorized only by the Bearer header,
    // and a failed login leaves no earlier session behind.
    logout();
    URI uri = null;
    try {
      uri = new URI(getBaseApiUrl() + "/api/v2/session");
    } catch (URISyntaxException e) {
      DeveloperTools.logE("bad URI: " + uri, e);
      return null;
    }
    // The token request goes through the proxy chosen for the session URL's scheme. A null token
    // means the server refused the credentials.
    OAuthClient.Token token = getOAuthClient().getToken(getClient(ProxySettings.create(ProtocolScheme.getType(uri.getScheme()))), email, password);
    if (token == null) {
      return null;
    }
    
    JSONObject response = null;
    try {
      // _user is null here, so applyCommonHeadersTo adds no token of its own and only the Bearer
      // header authorizes the call.
      response = (JSONObject)getJSON(uri, Collections.singletonMap("Authorization", "Bearer " + token.getAccessToken()));
    } catch (AuthenticationException e) {
      // A rejected session request is handled like a non-2xx one: _user stays null and null is
      // returned.
      response = null;
    }
    if (response != null) {
      // setUser must come before saveUser, because saveUser reads the token back from _user.
      setUser(User.create((String) response.get(JSON_USER_EMAIL), (String) response.get(JSON_USER_NAME), token));
      saveUser();
      // The organization list embedded in the session response seeds the cache, so getOrgs(false)
      // needs no extra request after login.
      JSONArray jsonOrgs = (JSONArray)response.get(JSON_ORGS_ARRAY);
      if (jsonOrgs != null) {
        // The file is written so that the next start's loadUserFromCache restores the same list.
        writeJSONToFile(ORGS_TAG, jsonOrgs);
        _orgsCache = new LinkedList<Organization>();
        for (int i = 0; i < jsonOrgs.size(); i++) {
          _orgsCache.add(new Organization((JSONObject)jsonOrgs.get(i)));
        }
      }
    }
    // Null when the session response was missing or refused.
    return _user;
  }
  
  @Override
  public void asyncAuthenticate(final String email, final String password, final ApiCallback callback) {
    // A null callback is allowed; the result is then dropped. An exception goes only to
    // onAuthenticateException, never to onAuthenticated.
    new Thread(new Runnable() {
      @Override
      public void run() {
        User user = null;
        try {
          user = authenticateUser(email, password);
        } catch (Exception e) {
          if (callback != null) callback.onAuthenticateException(RestfulWebApi.this, e);
          return;
        }
        if (callback != null) callback.onAuthenticated(RestfulWebApi.this, user);
      }
    }).start();
  }
  
  /**
   * A token sign-in is not saved to disk and does not seed the organization cache, so it lasts
   * only for this instance.
   */
  @Override
  final public synchronized User authenticateWithToken(final String token) throws IOException {
    // Signed out first, so the request carries only the given token.
    logout();
    Map<String, String> headerParams = new HashMap<String,String>();
    headerParams.put(ACCESS_TOKEN_HEADER, token);

    String uriStr = getBaseApiUrl() + "/api/v2/session";
    URI uri = null;
    try {
      uri = new URI(uriStr);
    } catch (URISyntaxException e) {
      DeveloperTools.logE("bad URI: " + uri, e);
      return null;
    }

    try {
      // A non-2xx status other than 401 or 403 gives null, leaving _user null and the method
      // returning null.
      JSONObject response = (JSONObject)getJSON(uri, headerParams);
      if (response != null) {
        // The token is kept as a String, so later requests send it in the access-token header and
        // refreshToken declines to renew it.
        setUser(User.create((String) response.get(JSON_USER_EMAIL), (String) response.get(JSON_USER_NAME), token));
      }
    } catch (AuthenticationException e) {
      DeveloperTools.logE("Unable to authenticate user.", e);
      return null;
    }
    return _user;
  }
  
  @Override
  public void asyncAuthenticateWithToken(final String token, final ApiCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        User user = null;
        try {
          user = authenticateWithToken(token);
        } catch (Exception e) {
          if (callback != null) callback.onAuthenticateException(RestfulWebApi.this, e);
          return;
        }
        if (callback != null) callback.onAuthenticated(RestfulWebApi.this, user);
      }
    }).start();
  }
  
  @Override
  public synchronized List<Organization> getOrgs(boolean clearCache)
                          throws IOException, AuthenticationException {
    // Cached lists are handed out as unmodifiable views, so callers can't change the cache.
    if (!clearCache && _orgsCache != null) {
      return Collections.unmodifiableList(_orgsCache);
    }
    
    // Filled aside and cached only once the request succeeds, so a failed refresh keeps no empty
    // list.
    List<Organization> orgs = new LinkedList<Organization>();

    String uriStr = getBaseApiUrl() + "/api/v2/organizations";
    URI uri = null;
    try {
      uri = new URI(uriStr);
    } catch (URISyntaxException e) {
      DeveloperTools.logE("bad URI: " + uri, e);
      return null;
    }

    // A 401 or 403 throws AuthenticationException and leaves the old cache in place. Any other
    // non-2xx status gives null, so an empty list is cached and the file is left untouched.
    JSONArray response = (JSONArray)getJSON(uri, Collections.<String,String>emptyMap());
    if (response != null) {
      for (int i = 0; i < response.size(); i++) {
        orgs.add(new Organization((JSONObject)response.get(i)));
      }
      // Keeps the file in step with the fresh list, so a restart restores it.
      writeJSONToFile(ORGS_TAG, response);
    }
    _orgsCache = orgs;

    return Collections.unmodifiableList(_orgsCache);
  }
  
  @Override
  public void fetchApps(final ApiCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        List<App> apps = null;
        try {
          // Always passes true, so each fetch goes to the server and rebuilds the organization and
          // app caches.
          apps = getApps(true);
        } catch (Exception e) {
          if (callback != null) callback.onAppException(RestfulWebApi.this, e);
          return;
        }
        if (callback != null) callback.onRetrievedApps(RestfulWebApi.this, apps);
      }
    }).start();
  }

  @Override
  public List<App> getApps(Organization org, boolean clearCache) throws IOException, AuthenticationException {
    // Organization filtering happens locally over the full cached list. A fresh mutable list is
    // returned, not a view of the cache.
    List<App> allApps = getApps(clearCache);
    List<App> orgApps = new LinkedList<App>();
    for (App app : allApps) {
      // Matching relies on Organization.equals between the app's stored organization and the
      // argument.
      if (app.getOrganization().equals(org)) orgApps.add(app);
    }
    return orgApps;
  }
  
  @Override
  public synchronized List<App> getApps(boolean clearCache) throws IOException, AuthenticationException {
    // A rebuild always refetches organizations and then sends one request per organization. Only
    // apps whose platform is "android", ignoring case, are kept.
    if (!clearCache && _appsCache != null) {
      return Collections.unmodifiableList(_appsCache);
    }
    
    // Filled aside and cached only once every request succeeds, so a failed refresh keeps no
    // empty list.
    List<App> apps = new LinkedList<App>();

    // Forces an organization refresh, which also rewrites the organizations file. getOrgs does
    // that before any app request.
    List<Organization> orgs = getOrgs(true);
    for (Organization org : orgs) {
      String uriStr = getBaseApiUrl() + "/api/v2/organizations/" +
                                                 org.getId() + "/platforms/android/apps";
      URI uri = null;
      try {
        uri = new URI(uriStr);
      } catch (URISyntaxException e) {
        DeveloperTools.logE("bad URI: " + uri, e);
        // One bad URI abandons the whole rebuild and returns null, and _appsCache keeps its
        // previous value.
        return null;
      }

      JSONArray response = (JSONArray)getJSON(uri, Collections.<String,String>emptyMap());
      if (response != null) {
        for (int i = 0; i < response.size(); i++) {
          App app = new App((JSONObject)response.get(i), org);
          // The URL already asks for the android platform. The check still drops any app that
          // reports another platform.
          if (app.getPlatform().equalsIgnoreCase("android")) apps.add(app);
        }
      }
    }
    _appsCache = apps;
    
    return Collections.unmodifiableList(_appsCache);
  }
  
  @Override
  synchronized public List<Issue> getIssues(App app, boolean clearCache)
                             throws IOException, AuthenticationException {
    // Fatal issues come first, then non-fatal ones, in a new mutable list.
    List<Issue> allIssues = new LinkedList<Issue>();
    // With clearCache true, both calls clear the cache. The map therefore ends up holding only
    // this app's nonfatal entry, though both lists are returned.
    allIssues.addAll(getIssues(app, clearCache, FATAL_TYPE));
    allIssues.addAll(getIssues(app, clearCache, NONFATAL_TYPE));
    return allIssues;
  }
  
  private synchronized List<Issue> getIssues(App app, boolean clearCache, String issueType)
      throws IOException, AuthenticationException {
    // clearCache drops the cached issues of every app, not only this one.
    if (clearCache) _issuesCache = new HashMap<List<Object>, List<Issue>>();
    
    // Arrays.asList compares its elements, so a key such as [app, "fatal"] finds an earlier entry
    // only when App.equals and hashCode treat the two apps as equal.
    List<Object> key = Arrays.<Object>asList(app, issueType);
    if (!_issuesCache.containsKey(key)) {
      String uriStr = getBaseApiUrl() + "/api/v2/organizations/" +
                                                 app.getOrganization().getId() +
                                                 "/apps/" + app.getId() + "/issues?event_type_equals=" + issueType;
      URI uri = null;
      try {
        uri = new URI(uriStr);
      } catch (URISyntaxException e) {
        DeveloperTools.logE("bad URI: " + uri, e);
        return null;
      }
  
      // A 401 or 403 throws here, before anything is cached for this key.
      JSONArray response = (JSONArray)getJSON(uri, Collections.<String,String>emptyMap());
      DeveloperTools.logD("Issue RESPONSE:"+(response == null ? null : response.toJSONString()));
      LinkedList<Issue> issues = new LinkedList<Issue>();
      // An issue that fails to parse is logged and skipped, so one bad entry doesn't lose the
      // rest. A null response is cached as an empty list, and it isn't refetched until clearCache.
      if (response != null) {
        for (int i = 0; i < response.size(); i++) {
          try {
            issues.add(new Issue((JSONObject)response.get(i), app));
          } catch (Exception e) {
            DeveloperTools.logE("Couldn't parse issue", e);
          }
        }
      }
      DeveloperTools.logD("Issues:"+issues.size());
      // The entry holds the LinkedList itself, and callers only ever see it through an
      // unmodifiable view.
      _issuesCache.put(key, issues);
    }
    
    return _issuesCache.containsKey(key) ? Collections.unmodifiableList(_issuesCache.get(key))
                                           : Collections.<Issue>emptyList();
  }
  
  @Override
  public boolean sendFile(URL url, File file,
                          String mimeType, String fileParamName,
                          Map<String, String> bodyParams) throws IOException {
    DeveloperTools.logD("POST file: " + file + " to URL: " + url);
    HttpPost httpPost = null;
    try {
      // A URL that is not a valid URI turns into an unchecked RuntimeException rather than an
      // IOException.
      httpPost = new HttpPost(url.toURI());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    
    // The given MIME type is applied to every text part as well as to the file part.
    ContentType mimeContentType = ContentType.create(mimeType);
    applyCommonHeadersTo(httpPost);
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();

    for (Map.Entry<String, String> param : bodyParams.entrySet()) {
      builder.addPart(param.getKey(), new StringBody(param.getValue(), mimeContentType));
    }

    // The file part is added after the text parameters, so it is the last part of the multipart
    // body.
    builder.addPart(fileParamName, new FileBody(file, mimeContentType));
    httpPost.setEntity(builder.build());

    ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(url));
    HttpClient client = getClient(settings);

    httpPost.setConfig(settings.getConfig());
    // Unlike requestJSON, there is no token refresh and retry on 401, and 401 or 403 just gives
    // false.
    HttpResponse response = client.execute(httpPost);

    int result = response.getStatusLine().getStatusCode();
    // Only the status and headers are read, so the client and its connection are closed here.
    HttpClientUtils.closeQuietly(client);
    DeveloperTools.logD("POST response: [reqId="+getRequestId(response)+"] "+ result);
    // Any 2xx counts as success. For example, 201 gives true and 302 gives false.
    if (result < 200 || result >= 300) {
      return false;
    }
    return true;
  }
  
  @Override
  public boolean downloadFile(URL url, File destination) throws IOException {
    HttpGet get = null;
    try {
      get = new HttpGet(url.toURI());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }

    applyCommonHeadersTo(get);
    // Added after the common headers, asking the server for raw bytes instead of JSON.
    get.addHeader(ACCEPT_HEADER, APPLICATION_OCTET_STREAM);
    
    ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(url));
    HttpClient client = getClient(settings);
    
    get.setConfig(settings.getConfig());
    logRequest(get);
    
    HttpResponse response = client.execute(get);
    int statusCode = response.getStatusLine().getStatusCode();
    logResponse(response, statusCode);
    // Only exactly 200 writes the file. Other statuses, 204 included, return false without opening
    // the destination.
    if (statusCode == 200) {
      OutputStream out = null;
      try {
        // FileOutputStream creates or truncates the destination, so an error partway through
        // leaves a partial file.
        out = new FileOutputStream(destination);
        response.getEntity().writeTo(out);
        out.flush();
      } finally {
        // The file stream is closed before the client, and the client is closed even when writing
        // fails.
        if (out != null) out.close();
        HttpClientUtils.closeQuietly(client);
      }
      
      return true;
    } else {
      HttpClientUtils.closeQuietly(client);
      return false;
    }
  }
  
  /**
   * User-Agent replaces any existing value. The access token is added only while a user is logged
   * in.
   */
  private void applyCommonHeadersTo(HttpRequestBase request) {
    // addHeader adds alongside any header of the same name already on the request, while
    // User-Agent below uses setHeader.
    request.addHeader(DEV_TOKEN_HEADER, DEV_TOKEN);
    if (_userAgent != null) {
      request.setHeader(USER_AGENT_HEADER, _userAgent);
    }
    addHeaderIfSet(request, CLIENT_TYPE_HEADER, _clientType);
    addHeaderIfSet(request, CLIENT_VERSION_HEADER, _clientVersion);
    addHeaderIfSet(request, ENVIRONMENT_ID_HEADER, _environmentId);
    addHeaderIfSet(request, ENVIRONMENT_VERSION_HEADER, _environmentVersion);
    addHeaderIfSet(request, TOOL_ID_HEADER, _toolId);
    addHeaderIfSet(request, TOOL_VERSION_HEADER, _toolVersion);
    addHeaderIfSet(request, OS_HEADER, _operatingSystem);
    if (_user != null) {
      // A password sign-in holds an OAuth token, which signs the request; a token sign-in holds
      // the access token itself.
      Object token = _user.getToken().token;
      if (token instanceof OAuthClient.Token) {
        // Signing is left to OAuthClient, so the header it writes is decided there.
        OAuthClient.sign(request, (OAuthClient.Token) token);
      } else {
        request.addHeader(ACCESS_TOKEN_HEADER, (String) token);
      }
    }
  }
  
  private static void addHeaderIfSet(HttpRequestBase request, String header, String value) {
    if (value != null) {
      request.addHeader(header, value);
    }
  }

  private Object postJSON(URI uri, JSONObject requestJSON, Map<String, String> headerParams) throws IOException, AuthenticationException {
    // With a null JSON object the POST goes out with no body.
    HttpEntityEnclosingRequestBase post = new HttpPost(uri);
    if (requestJSON != null) {
      // The JSON text is encoded as UTF-8 bytes and sent as application/json.
      ByteArrayEntity entity = new ByteArrayEntity(requestJSON.toString().getBytes(UTF_8));
      entity.setContentType(APPLICATION_JSON);
      post.setEntity(entity);
    }
    return requestJSON(post, requestJSON, headerParams);
  }

  private Object getJSON(URI uri, Map<String, String> headerParams) throws IOException, AuthenticationException {
    HttpGet get = new HttpGet(uri);
    return requestJSON(get, null, headerParams);
  }

  /**
   * A 2xx body is parsed as UTF-8 JSON. A 401 or 403 throws AuthenticationException. Any other
   * status returns null, so callers treat null as "no data", not as an error.
   */
  private Object requestJSON(HttpRequestBase request,
                             JSONObject requestJSON,
                             Map<String, String> headerParams
                            ) throws IOException, AuthenticationException {
    // Common headers go on first, so caller headers passed in headerParams are added after them.
    applyCommonHeadersTo(request);
    // setHeader rather than addHeader, so exactly one Accept header goes out even if one was
    // already added.
    request.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
    for (Map.Entry<String, String> header : headerParams.entrySet()) {
      // Header values are trimmed. A null value throws NullPointerException.
      request.addHeader(header.getKey(), header.getValue().trim());
    }
    
    // The proxy is chosen per request from its URI scheme, so http and https URLs can use
    // different proxies.
    ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(request));
    // Each call builds its own client, closed below once the body has been read.
    HttpClient client = getClient(settings);

    request.setConfig(settings.getConfig());

    logRequest(request);
    
    HttpResponse response = client.execute(request);

    int result = response.getStatusLine().getStatusCode();
    // For example, an expired OAuth token gives 401, refreshToken renews and saves it, and the
    // request is resent. A 200 on the second try is then parsed. A token sign-in can't refresh, so
    // its 401 falls through and throws.
    if (result == 401 && refreshToken()) {
      // The access token had expired: the request goes once more, signed with the renewed one.
      EntityUtils.consumeQuietly(response.getEntity());
      // This cast holds because refreshToken returns true only when the user holds an
      // OAuthClient.Token.
      OAuthClient.sign(request, (OAuthClient.Token) _user.getToken().token);
      response = client.execute(request);
      result = response.getStatusLine().getStatusCode();
    }
    Object responseJSON = null;
    if (result >= 200 && result < 300) {
      // Only 2xx bodies are parsed. Error bodies are never read.
      responseJSON = JSONValue.parse(new InputStreamReader(response.getEntity().getContent(), UTF_8));
    }
    // Each request has its own client; closing it closes the response and its connection.
    HttpClientUtils.closeQuietly(client);
    // The check comes after closing the client, so the exception needs no cleanup. The request id
    // is read from the headers already received.
    if (result == 401 || result == 403) {
      throw new AuthenticationException("Crashlytics Authentication failed [reqId="+getRequestId(response)+"] "+result);
    }

    // Logged only on the non-throwing path, together with the parsed body or null.
    logResponse(response, result, responseJSON);

    return responseJSON;
  }
  
  private void logRequest(HttpRequestBase request) {
    // Only the URI is logged, never headers, so tokens and secrets stay out of the log.
    DeveloperTools.logD("REQUEST: " + request.getURI());
  }
  
  private void logResponse(HttpResponse response, int statusCodeResult, Object responseJSON) {
    DeveloperTools.logD("RESPONSE: [reqId="+getRequestId(response)+"]" + statusCodeResult + ";" + responseJSON);
  }
  
  private void logResponse(HttpResponse response, int statusCodeResult) {
    DeveloperTools.logD("RESPONSE: [reqId="+getRequestId(response)+"]" + statusCodeResult);
  }

  @Override
  public Software getSoftwareIntegration(Organization org, String platform, String bundleId, String version) throws IOException {
    // Looks up the integration by the organization's API key.
    return getSoftwareIntegration(org.getApiKey(), platform, bundleId, version);
  }
  
  @Override
  public Software getSoftwareIntegration(String apiKey, String platform, String bundleId, String version) throws IOException {
    URI uri;
    try {
      // The parts are joined unencoded. A space in any of them makes the URI invalid and ends in a
      // RuntimeException.
      uri = new URI(_baseApiUrl +"/api/v2/keys/"+ apiKey +"/platforms/"+ platform +"/integrations/"+
                    bundleId +"?current_version=" + version);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    
    JSONObject result = null;
    try {
      result = (JSONObject)getJSON(uri, Collections.<String,String>emptyMap());
    } catch (AuthenticationException e) {
      // An authentication failure is logged and treated like a missing result, so the method
      // returns null instead of throwing.
      DeveloperTools.logW("Unexpected failed authentication", e);
    }
    
    return result == null ? null : Software.createFromJSON(result);
  }
  
  @Override
  public Software getAndroidSDK(Organization org, String currentVersion) throws IOException {
    return getAndroidSDK(org.getApiKey(), currentVersion);
  }
  
  @Override
  public Software getAndroidSDK(String apiKey, String currentVersion) throws IOException {
    URI uri;
    try {
      // The platform and SDK package are fixed, so only the API key and current version vary
      // between calls.
      uri = new URI(_baseApiUrl +"/api/v2/keys/"+ apiKey +"/platforms/"+ "android" + "/sdks/com.crashlytics.android" +
                    "?current_version=" + currentVersion);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    
    JSONObject result = null;
    try {
      result = (JSONObject)getJSON(uri, Collections.<String,String>emptyMap());
    } catch (AuthenticationException e) {
      DeveloperTools.logW("Unexpected failed authentication", e);
    }
    
    return result == null ? null : Software.createFromJSON(result);
  }
  
  @Override
  public String getBaseApiUrl() {
    return _baseApiUrl;
  }
  
  @Override
  public User getCurrentUser() {
    return _user;
  }
  
  /**
   * A saved session holds the user's email, name and OAuth token; null when one is missing.
   */
  private static User userFrom(JSONObject json) {
    // The token keys read here mirror the ones saveUser writes. json-simple parses integer numbers
    // as Long, which is why expires_in is cast to Long.
    JSONObject token = (JSONObject) json.get(JSON_SESSION_TOKEN);
    if (token == null) {
      return null;
    }
    return User.create((String) json.get(JSON_USER_EMAIL), (String) json.get(JSON_USER_NAME),
                       new OAuthClient.Token((String) token.get("access_token"), (String) token.get("refresh_token"),
                                             (String) token.get("token_type"), (Long) token.get("expires_in")));
  }

  private void saveUser() {
    // The cast only works for OAuth tokens. The callers are the password sign-in and refreshToken,
    // and both guarantee that kind.
    OAuthClient.Token token = (OAuthClient.Token) _user.getToken().token;
    JSONObject tokenJson = new JSONObject();
    tokenJson.put("access_token", token.getAccessToken());
    tokenJson.put("refresh_token", token.getRefreshToken());
    tokenJson.put("token_type", token.getTokenType());
    tokenJson.put("expires_in", token.getExpiresIn());
    JSONObject userJson = new JSONObject();
    userJson.put(JSON_USER_EMAIL, _user.getEmail());
    userJson.put(JSON_USER_NAME, _user.getName());
    userJson.put(JSON_SESSION_TOKEN, tokenJson);
    writeJSONToFile(USER_TAG, userJson);
  }

  private OAuthClient getOAuthClient() throws IOException {
    try {
      // A new OAuthClient is built from the base URL on each call, so nothing is held between
      // sign-in and refresh.
      return new OAuthClient(new URI(getBaseApiUrl()));
    } catch (URISyntaxException e) {
      throw new IOException("Bad API URL: " + getBaseApiUrl(), e);
    }
  }

  /**
   * Renews the OAuth token of a password sign-in with its refresh token, and saves the session.
   * False when there is no such token or the server refuses it.
   */
  private synchronized boolean refreshToken() throws IOException {
    // A token sign-in, with its String token, and a signed-out state both decline here, so
    // requestJSON then lets the 401 through.
    if (_user == null || !(_user.getToken().token instanceof OAuthClient.Token)) {
      return false;
    }
    // The refresh request goes through the proxy chosen for the base URL's scheme.
    OAuthClient.Token renewed = getOAuthClient().refreshToken(
        getClient(ProxySettings.create(ProtocolScheme.getType(new URL(getBaseApiUrl())))),
        (OAuthClient.Token) _user.getToken().token);
    if (renewed == null) {
      return false;
    }
    // A new User keeps the email and name and swaps in the renewed token, and saveUser then
    // overwrites User.json.
    setUser(User.create(_user.getEmail(), _user.getName(), renewed));
    saveUser();
    return true;
  }

  private void setUser(User newUser) {
    _user = newUser;
  }

  private void writeJSONToFile(String tag, JSONObject json) {
    writeJSONToFile(tag, json.toJSONString().getBytes(UTF_8));
  }
  
  private void writeJSONToFile(String tag, JSONArray json) {
    writeJSONToFile(tag, json.toJSONString().getBytes(UTF_8));
  }

  /**
   * Overwrites the tag's file under the data root. Write and close errors are logged, not thrown,
   * so a failed cache write never fails the API call.
   */
  private void writeJSONToFile(String tag, byte[] bytes) {
    // For example, tag "Orgs" writes Orgs.json in the data root. Any earlier content is replaced,
    // not appended.
    File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      fos.write(bytes);
      fos.flush();
    } catch (IOException e) {
      DeveloperTools.logE("Could not write " + file, e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          DeveloperTools.logE("Could not close " + file, e);
        }
      }
    }
  }

  /**
   * Organizations are read only when a saved user exists, and they are appended to any
   * organizations already cached.
   */
  private void loadUserFromCache() {
    // The user file must hold a JSON object and the organizations file an array, since both
    // results are cast.
    JSONObject userObject = (JSONObject)loadFromCache(USER_TAG);
    if (userObject != null) {
      User newUser = userFrom(userObject);
      if (newUser != null) {
        // The organizations file is read only when the saved user has a token, so a stale
        // Orgs.json without a usable user is ignored.
        JSONArray orgsArray = (JSONArray)loadFromCache(ORGS_TAG);
        if (orgsArray != null) {
          // At construction the cache is still null, so this normally creates a new list.
          if (_orgsCache == null) {
            _orgsCache = new LinkedList<Organization>();
          }
            
          for (int i = 0; i < orgsArray.size(); i++) {
            _orgsCache.add(new Organization((JSONObject)orgsArray.get(i)));
          }
        }
          
        // The user is set last, after the organizations are loaded, and only when userFrom
        // produced one.
        setUser(newUser);
      }
    }
  }
    
  /**
   * Returns null when the file is missing or unreadable. The caller casts the result, so a file
   * holding the wrong JSON type throws ClassCastException.
   */
  private Object loadFromCache(String tag) {
    File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);
    if (file.exists()) {
      try {
        // A missing file is skipped before this read, so only a read error reaches the catch
        // below.
        String jsonString = FileUtils.fileToString(file);
        return JSONValue.parse(jsonString);
      } catch (IOException e) {
        DeveloperTools.logE("Could not read cache file " + file, e);
        return null;
      }
    }
    return null;
  }
  
  /**
   * The result of delete is ignored, so a file that is already gone is fine.
   */
  private void deleteFileInCache(String tag) {
    File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);
    // The file path is built the same way as in writeJSONToFile, so the same tag removes what was
    // saved.
    file.delete();
  }
  
  /**
   * Returns the text "null" when the header is absent, for log output only.
   */
  private static String getRequestId(HttpResponse response) {
    Header requestIdHeader = response.getFirstHeader(REQUEST_ID_HEADER);
    return requestIdHeader == null ? "null" : requestIdHeader.getValue();
  }
  
  /**
   * Runs on its own thread, reuses cached apps when there are any, and does nothing while signed
   * out. Authentication and I/O errors are only logged.
   */
  public void prefetchAppIcons() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // _user is read without the lock, so this check only skips the work when no one is signed
        // in as the thread starts.
        if (_user == null) {
          return;
        }
        try {
          List<App> apps = getApps(false);
          for (App app : apps) {
            // The returned image is discarded; the loop only makes the call for each app.
            app.getCachedIconImageOrNull();
          }
        } catch (AuthenticationException e) {
          DeveloperTools.logD("Authentication revoked during icon prefetch.");
        } catch (IOException e) {
          DeveloperTools.logW("IOException during icon prefectch.", e);
        }
      }
    }).start();
  }

  @Override
  public synchronized void setClientType(String clientType) {
    _clientType = clientType;
  }

  @Override
  public synchronized void setClientVersion(String clientVersion) {
    _clientVersion = clientVersion;
  }

  @Override
  public synchronized void setEnvironmentId(String environmentId) {
    _environmentId = environmentId;
  }

  @Override
  public synchronized void setEnvironmentVersion(String environmentVersion) {
    _environmentVersion = environmentVersion;
  }

  @Override
  public synchronized void setToolId(String toolId) {
    _toolId = toolId;
  }

  @Override
  public synchronized void setToolVersion(String toolVersion) {
    _toolVersion = toolVersion;
  }

  @Override
  public synchronized void setOperatingSystem(String operatingSystem) {
    _operatingSystem = operatingSystem;
  }

  @Override
  public App getApp(String id, boolean force) throws IOException, AuthenticationException {
    // force is passed as clearCache, so true refetches all organizations and apps before the
    // linear search by id. No match gives null.
    for (App app : getApps(force)) {
      if (app.getId().equals(id)) {
        return app;
      }
    }
    return null;
  }

  @Override
  public Organization getOrg(String id) throws IOException, AuthenticationException {
    // The organization is fetched fresh each time and is not stored in _orgsCache.
    URI uri;
    try {
      uri = new URI(getBaseApiUrl() + "/api/v2/organizations/" + id);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    JSONObject response = (JSONObject)getJSON(uri, Collections.<String,String>emptyMap());
    return response == null ? null : new Organization(response);
  }

  @Override
  public Map<String, Object> getEnrollments(Organization org) throws IOException, AuthenticationException {
    // Asked afresh, since enrollments change on the server while the cached organization stays.
    Organization current = getOrg(org.getId());
    return current == null ? null : current.getEnrollments();
  }

  @Override
  public void asyncNotifyBuildEvent(final String apiKey, final String buildSecret, final String bundleId,
                                    final String version, final String buildVersion) {
    // Each event gets its own thread, so the caller never waits on the network.
    Thread notification = new Thread(new Runnable() {
      @Override
      public void run() {
        JSONObject event = new JSONObject();
        event.put("display_version", version);
        event.put("build_version", buildVersion);
        Map<String, String> headers = new HashMap<String, String>();
        // Without a secret no build-secret header is sent, and the server alone decides whether to
        // accept the event.
        if (buildSecret != null) {
          headers.put(BUILD_SECRET_HEADER, buildSecret);
        }
        try {
          postJSON(new URI(getBaseApiUrl() + "/api/v2/keys/" + apiKey + "/platforms/android/apps/" + bundleId
                           + "/build_events"), event, headers);
          DeveloperTools.logD("Build event sent for " + bundleId + " " + version + " (" + buildVersion + ")");
        } catch (Exception e) {
          DeveloperTools.logW("Crashlytics could not notify the build event.", e);
        }
      }
    });
    // The thread is recorded before it starts, so an awaitBuildEvents call made after this returns
    // will wait for it.
    _buildEvents.add(notification);
    notification.start();
  }

  /**
   * Waits, at most the given time, until the build events sent so far have reached the server or
   * failed.
   */
  public void awaitBuildEvents(long timeoutMillis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    for (Thread notification : _buildEvents) {
      // Each join gets what remains of one shared deadline. With 5000 ms and a first thread taking
      // 3000 ms, the second waits about 2000 ms. Past the deadline each join waits 1 ms, because
      // join(0) would wait forever.
      notification.join(Math.max(1, deadline - System.currentTimeMillis()));
    }
  }

  /**
   * Uploads the APK with its release fields; the listener hears the bytes as they go out.
   */
  @Override
  public boolean createDistribution(String apiKey, String buildSecret, AppRelease appRelease,
                                    DistributionData distributionData, boolean notify,
                                    final UploadProgressListener uploadProgressListener)
      throws AuthenticationException, IOException {
    // For example, package com.example.app gives
    // /api/v2/keys/<apiKey>/platforms/android/apps/com.example.app/releases.
    URI uri = keyUri(apiKey, "/platforms/android/apps/" + appRelease.getPackageName() + "/releases");
    HttpPost post = new HttpPost(uri);
    applyCommonHeadersTo(post);
    // The build secret authorizes the upload alongside whatever user token applyCommonHeadersTo
    // added.
    post.addHeader(BUILD_SECRET_HEADER, buildSecret);
    // The release fields go as text parts, and the APK as a file part typed as an Android package
    // archive.
    final HttpEntity multipart = MultipartEntityBuilder.create()
        .addTextBody("display_version", appRelease.getVersionName())
        .addTextBody("build_version", appRelease.getVersionCode())
        .addTextBody("notify", Boolean.toString(notify))
        .addTextBody("updated_at", Long.toString(distributionData.getUpdatedTime()))
        .addPart("apk", new FileBody(distributionData.getFile(), ContentType.create(APK_MIME_TYPE)))
        .build();
    // The wrapper keeps the multipart's headers and length and only replaces writeTo, so progress
    // can be reported while HttpClient streams the body.
    post.setEntity(new HttpEntityWrapper(multipart) {
      @Override
      public void writeTo(OutputStream out) throws IOException {
        // The total is taken once, before streaming, and passed with every progress report.
        final long total = multipart.getContentLength();
        multipart.writeTo(new FilterOutputStream(out) {
          private long _written = 0;

          @Override
          public void write(byte[] b, int off, int len) throws IOException {
            // Writing the whole slice straight to the wrapped stream avoids FilterOutputStream's
            // default of one write call per byte.
            out.write(b, off, len);
            _written += len;
            // The listener gets running totals. Three 4096-byte writes report 4096, 8192 and
            // 12288, each against the same total.
            uploadProgressListener.bytesWritten(_written, total);
          }

          @Override
          public void write(int b) throws IOException {
            // Single bytes go through the array path, so they are counted and reported too.
            write(new byte[] {(byte) b}, 0, 1);
          }
        });
      }
    });
    ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(uri.getScheme()));
    post.setConfig(settings.getConfig());
    logRequest(post);
    // Unlike requestJSON, a 401 is not retried after a token refresh here; it throws at once.
    HttpResponse response = getClient(settings).execute(post);
    int result = response.getStatusLine().getStatusCode();
    logResponse(response, result);
    if (result == 401 || result == 403) {
      throw new AuthenticationException("Crashlytics Authentication failed [reqId="+getRequestId(response)+"] "+result);
    }
    // Any other non-2xx status, such as 400 for a rejected APK, gives false instead of throwing.
    return result >= 200 && result < 300;
  }

  @Override
  public JSONObject inviteTester(String apiKey, String buildSecret, String name, String email)
      throws AuthenticationException, IOException {
    JSONObject invitation = new JSONObject();
    invitation.put("name", name);
    invitation.put("email", email);
    // Returns the server's JSON reply, or null for a non-2xx status other than 401 or 403.
    return (JSONObject) postJSON(keyUri(apiKey, "/testers"), invitation, secretHeader(buildSecret));
  }

  @Override
  public ReleaseNotes getReleaseNotes(String apiKey, String buildSecret, String bundleId, String version,
                                      String buildVersion) throws AuthenticationException, IOException {
    JSONObject notes = (JSONObject) getJSON(keyUri(apiKey, releasePath(bundleId, version, buildVersion) + "/notes"),
                                            secretHeader(buildSecret));
    // Only the "notes" field of the reply is used.
    return notes == null ? null : new ReleaseNotes((String) notes.get("notes"));
  }

  @Override
  public boolean setReleaseNotes(String apiKey, String buildSecret, String bundleId, String version,
                                 String buildVersion, ReleaseNotes releaseNotes)
      throws AuthenticationException, IOException {
    JSONObject notes = new JSONObject();
    notes.put("notes", releaseNotes.getNotes());
    // True only when the server answered 2xx and the body parsed to a non-null value.
    return postJSON(keyUri(apiKey, releasePath(bundleId, version, buildVersion) + "/notes"), notes,
                    secretHeader(buildSecret)) != null;
  }

  @Override
  public List<ReleaseSummary> getReleaseSummaries(String apiKey, String buildSecret)
      throws AuthenticationException, IOException {
    JSONArray summaries = (JSONArray) getJSON(keyUri(apiKey, "/releases"), secretHeader(buildSecret));
    // The whole array is handed to the transform, and a non-2xx reply gives null instead of an
    // empty list.
    return summaries == null ? null : new ReleaseSummariesJsonTransform().createReleaseSummariesFrom(summaries);
  }

  @Override
  public Release getRelease(String apiKey, String buildSecret, String bundleId, String version,
                            String buildVersion) throws AuthenticationException, IOException {
    // The reply is passed to the transform as it is, null included.
    return new ReleaseJsonTransform().createReleaseFrom((JSONObject) getJSON(
        keyUri(apiKey, releasePath(bundleId, version, buildVersion)), secretHeader(buildSecret)));
  }

  @Override
  public Release getAccessToRelease(String apiKey, String buildSecret, String bundleId, String version,
                                    String buildVersion) throws AuthenticationException, IOException {
    // Same release path as getRelease with "/access" appended, read by the access-specific
    // transform.
    return new ReleaseJsonTransform().createAccessReleaseFrom((JSONObject) getJSON(
        keyUri(apiKey, releasePath(bundleId, version, buildVersion) + "/access"), secretHeader(buildSecret)));
  }

  @Override
  public boolean updateAccess(String apiKey, String buildSecret, String bundleId, String version,
                              String buildVersion, List<String> emails, List<String> groupAliases,
                              AccessChange accessChange, boolean isAllTesters)
      throws AuthenticationException, IOException {
    JSONObject change = new JSONObject();
    JSONArray emailsJson = new JSONArray();
    // Both lists are copied into JSON arrays, so the request body holds the values as they were at
    // call time.
    emailsJson.addAll(emails);
    JSONArray aliasesJson = new JSONArray();
    aliasesJson.addAll(groupAliases);
    change.put("emails", emailsJson);
    change.put("group_aliases", aliasesJson);
    change.put("all_testers", isAllTesters);
    // The access change picks the last path segment, so one method serves every kind of change.
    return postJSON(keyUri(apiKey, releasePath(bundleId, version, buildVersion) + "/access/"
                           + accessChange.getPathComponent()), change, secretHeader(buildSecret)) != null;
  }

  @Override
  public List<Person> getPeopleInOrganization(String apiKey, String buildSecret)
      throws AuthenticationException, IOException {
    // A non-2xx reply gives null. An empty array gives an empty list.
    JSONArray peopleJson = (JSONArray) getJSON(keyUri(apiKey, "/people"), secretHeader(buildSecret));
    if (peopleJson == null) {
      return null;
    }
    PersonJsonTransform transform = new PersonJsonTransform();
    List<Person> people = new LinkedList<Person>();
    for (Object personJson : peopleJson) {
      // Each element is assumed to be a JSON object and is converted in the server's order.
      people.add(transform.createPersonFrom((JSONObject) personJson));
    }
    return people;
  }

  private URI keyUri(String apiKey, String path) {
    try {
      // For example, apiKey "abc" with path "/testers" gives the base URL plus
      // "/api/v2/keys/abc/testers". An invalid result throws an unchecked RuntimeException.
      return new URI(getBaseApiUrl() + "/api/v2/keys/" + apiKey + path);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  private static String releasePath(String bundleId, String version, String buildVersion) {
    // For example, ("com.example.app", "1.2", "34") gives
    // "/platforms/android/apps/com.example.app/releases/1.2/34".
    return "/platforms/android/apps/" + bundleId + "/releases/" + version + "/" + buildVersion;
  }

  private static Map<String, String> secretHeader(String buildSecret) {
    // The map is immutable and holds exactly one header.
    return Collections.singletonMap(BUILD_SECRET_HEADER, buildSecret);
  }

  /**
   * A new client is built for every request.
   */
  public HttpClient getClient(ProxySettings settings) throws IOException {
    // The caller owns the returned client. requestJSON, sendFile and downloadFile close theirs
    // after use.
    return settings.getClient();
  }
}
