/*
 * Stand-in for the API server, which can't be had here: a small working replacement that serves
 * the routes RestfulWebApi and OAuthClient call, on loopback only, from the state a seed file
 * gives. It checks passwords, tokens, API keys and build secrets, keeps what is uploaded under its
 * storage folder and prints one line per request.
 *
 *   java -jar api-server-stub-<version>-cli.jar PORT SEED.json [STORAGE_DIR]
 */
package stubs.apiserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class ApiServer {
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
  private static final String SDK_BUNDLE_ID = "com.crashlytics.android";

  private final HttpServer _server;
  private final File _storage;
  private final long _tokenLifetimeMillis;
  private final Map<String, JSONObject> _users = new HashMap<String, JSONObject>();
  private final JSONArray _organizations;
  private final JSONObject _androidSdk;
  private final JSONArray _integrations;
  /** access token -> {email, expires at} */
  private final Map<String, Object[]> _accessTokens = new ConcurrentHashMap<String, Object[]>();
  /** refresh token -> email */
  private final Map<String, String> _refreshTokens = new ConcurrentHashMap<String, String>();
  /** Uploaded releases: their identity, notify flag, notes and the emails and group aliases with access. */
  private final List<JSONObject> _releases = new ArrayList<JSONObject>();
  private long _nextId = 100;

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: ApiServer PORT SEED.json [STORAGE_DIR]");
      System.exit(2);
    }
    File storage = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("api-server").toFile();
    ApiServer server = start(Integer.parseInt(args[0]), new File(args[1]), storage);
    System.out.println("API server stand-in on http://127.0.0.1:" + server.getPort() + ", storing in " + storage);
  }

  /**
   * Starts on the loopback address; port 0 takes a free port.
   */
  public static ApiServer start(int port, File seedFile, File storage) throws Exception {
    InputStreamReader in = new InputStreamReader(new FileInputStream(seedFile), UTF_8);
    JSONObject seed;
    try {
      seed = (JSONObject) new JSONParser().parse(in);
    } finally {
      in.close();
    }
    ApiServer server = new ApiServer(port, seed, storage);
    server._server.start();
    return server;
  }

  private ApiServer(int port, JSONObject seed, File storage) throws IOException {
    _storage = storage;
    storage.mkdirs();
    Number lifetime = (Number) seed.get("token_lifetime_seconds");
    _tokenLifetimeMillis = (lifetime == null ? 3600 : lifetime.longValue()) * 1000L;
    for (Object user : (JSONArray) seed.get("users")) {
      _users.put((String) ((JSONObject) user).get("email"), (JSONObject) user);
    }
    _organizations = (JSONArray) seed.get("organizations");
    _androidSdk = (JSONObject) seed.get("android_sdk");
    _integrations = (JSONArray) seed.get("integrations");
    _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    _server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          route(exchange);
        } catch (Exception e) {
          respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF_8), "failed: " + e);
        } finally {
          exchange.close();
        }
      }
    });
  }

  public int getPort() {
    return _server.getAddress().getPort();
  }

  public File getStorage() {
    return _storage;
  }

  public void stop() {
    _server.stop(0);
  }

  // === Routing ======================================================================================================

  private static final Pattern ORG = Pattern.compile("/api/v2/organizations/([^/]+)");
  private static final Pattern ORG_APPS = Pattern.compile("/api/v2/organizations/([^/]+)/platforms/android/apps");
  private static final Pattern ISSUES = Pattern.compile("/api/v2/organizations/([^/]+)/apps/([^/]+)/issues");
  private static final Pattern ICON = Pattern.compile("/icons/([^/]+)\\.png");
  private static final Pattern DEOBS = Pattern.compile("/api/v1/([^/]+)/deobs");
  private static final Pattern BUILD_EVENTS = Pattern.compile("/api/v2/keys/([^/]+)/platforms/android/apps/([^/]+)/build_events");
  private static final Pattern SDK = Pattern.compile("/api/v2/keys/([^/]+)/platforms/android/sdks/" + Pattern.quote(SDK_BUNDLE_ID));
  private static final Pattern INTEGRATION = Pattern.compile("/api/v2/keys/([^/]+)/platforms/([^/]+)/integrations/([^/]+)");
  private static final Pattern SDK_JAR = Pattern.compile("/downloads/sdk/([^/]+)/crashlytics\\.jar");
  private static final Pattern RELEASE_UPLOAD = Pattern.compile("/api/v2/keys/([^/]+)/platforms/android/apps/([^/]+)/releases");
  private static final Pattern RELEASE = Pattern.compile(
      "/api/v2/keys/([^/]+)/platforms/android/apps/([^/]+)/releases/([^/]+)/([^/]+)(|/access|/notes|/access/enable|/access/disable)");
  private static final Pattern SUMMARIES = Pattern.compile("/api/v2/keys/([^/]+)/releases");
  private static final Pattern TESTERS = Pattern.compile("/api/v2/keys/([^/]+)/testers");
  private static final Pattern PEOPLE = Pattern.compile("/api/v2/keys/([^/]+)/people");
  private static final Pattern INTEGRATION_FILE = Pattern.compile("/downloads/integrations/([^/]+)/([^/]+)\\.jar");

  private void route(HttpExchange ex) throws Exception {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
    Matcher m;
    if (method.equals("POST") && path.equals("/oauth/token")) {
      token(ex, query);
    } else if (method.equals("GET") && path.equals("/api/v2/session")) {
      String email = authenticatedUser(ex);
      if (email == null) return;
      JSONObject session = userView(email);
      session.put("organizations", orgsOf(email));
      respondJson(ex, 200, session, "session of " + email);
    } else if (method.equals("GET") && path.equals("/api/v2/organizations")) {
      String email = authenticatedUser(ex);
      if (email == null) return;
      JSONArray orgs = orgsOf(email);
      respondJson(ex, 200, orgs, orgs.size() + " organizations of " + email);
    } else if (method.equals("GET") && (m = ORG.matcher(path)).matches()) {
      String email = authenticatedUser(ex);
      if (email == null) return;
      JSONObject org = memberOrg(email, m.group(1));
      if (org == null) respond(ex, 404, "text/plain", new byte[0], "no organization " + m.group(1) + " for " + email);
      else respondJson(ex, 200, orgView(org), "organization " + m.group(1));
    } else if (method.equals("GET") && (m = ORG_APPS.matcher(path)).matches()) {
      String email = authenticatedUser(ex);
      if (email == null) return;
      JSONObject org = memberOrg(email, m.group(1));
      if (org == null) {
        respond(ex, 404, "text/plain", new byte[0], "no organization " + m.group(1) + " for " + email);
        return;
      }
      JSONArray apps = new JSONArray();
      for (Object app : (JSONArray) org.get("apps")) {
        if ("android".equals(((JSONObject) app).get("platform"))) apps.add(appView((JSONObject) app));
      }
      respondJson(ex, 200, apps, apps.size() + " android apps of " + m.group(1));
    } else if (method.equals("GET") && (m = ISSUES.matcher(path)).matches()) {
      String email = authenticatedUser(ex);
      if (email == null) return;
      JSONObject org = memberOrg(email, m.group(1));
      JSONObject app = org == null ? null : find((JSONArray) org.get("apps"), "id", m.group(2));
      if (app == null) {
        respond(ex, 404, "text/plain", new byte[0], "no app " + m.group(2));
        return;
      }
      long eventType = "nonfatal".equals(query.get("event_type_equals")) ? 2 : 1;
      JSONArray issues = new JSONArray();
      for (Object issue : (JSONArray) app.get("issues")) {
        if (((Number) ((JSONObject) issue).get("event_type")).longValue() == eventType) issues.add(issue);
      }
      respondJson(ex, 200, issues, issues.size() + " " + query.get("event_type_equals") + " issues of " + m.group(2));
    } else if (method.equals("GET") && (m = ICON.matcher(path)).matches()) {
      icon(ex, m.group(1));
    } else if (method.equals("POST") && (m = DEOBS.matcher(path)).matches()) {
      deobs(ex, m.group(1));
    } else if (method.equals("POST") && (m = BUILD_EVENTS.matcher(path)).matches()) {
      buildEvent(ex, m.group(1), m.group(2));
    } else if (method.equals("GET") && (m = SDK.matcher(path)).matches()) {
      if (orgByKey(ex, m.group(1)) == null) return;
      software(ex, SDK_BUNDLE_ID, "android", SDK_BUNDLE_ID, _androidSdk, query.get("current_version"),
          "/downloads/sdk/" + _androidSdk.get("latest_version") + "/crashlytics.jar");
    } else if (method.equals("GET") && (m = INTEGRATION.matcher(path)).matches()) {
      if (orgByKey(ex, m.group(1)) == null) return;
      JSONObject integration = null;
      for (Object candidate : _integrations) {
        JSONObject c = (JSONObject) candidate;
        if (m.group(2).equals(c.get("platform")) && m.group(3).equals(c.get("bundle_identifier"))) integration = c;
      }
      if (integration == null) {
        respond(ex, 404, "text/plain", new byte[0], "no integration " + m.group(3) + " for " + m.group(2));
        return;
      }
      software(ex, (String) integration.get("name"), m.group(2), m.group(3), integration, query.get("current_version"),
          "/downloads/integrations/" + m.group(3) + "/" + integration.get("latest_version") + ".jar");
    } else if (method.equals("GET") && path.equals("/downloads/sdk/release_notes.html")) {
      String html = "<html><body><p>" + _androidSdk.get("release_notes") + "</p></body></html>";
      respond(ex, 200, "text/html", html.getBytes(UTF_8), "SDK release notes");
    } else if (method.equals("GET") && (m = SDK_JAR.matcher(path)).matches()) {
      respond(ex, 200, "application/java-archive", jar(SDK_BUNDLE_ID.replace('.', '/') + "/", m.group(1)),
          "SDK jar " + m.group(1));
    } else if (method.equals("GET") && (m = INTEGRATION_FILE.matcher(path)).matches()) {
      respond(ex, 200, "application/java-archive", jar(m.group(1).replace('.', '/') + "/", m.group(2)),
          "integration " + m.group(1) + " " + m.group(2));
    } else if (method.equals("POST") && (m = RELEASE_UPLOAD.matcher(path)).matches()) {
      uploadRelease(ex, m.group(1), m.group(2));
    } else if ((m = RELEASE.matcher(path)).matches()) {
      release(ex, method, m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
    } else if (method.equals("GET") && (m = SUMMARIES.matcher(path)).matches()) {
      if (orgBySecret(ex, m.group(1)) == null) return;
      JSONArray summaries = new JSONArray();
      for (JSONObject release : _releases) {
        if (release.get("api_key").equals(m.group(1))) summaries.add(summary(release, "people_count", peopleWithAccess(release).size()));
      }
      respondJson(ex, 200, summaries, summaries.size() + " releases for key " + m.group(1));
    } else if (method.equals("POST") && (m = TESTERS.matcher(path)).matches()) {
      JSONObject org = orgBySecret(ex, m.group(1));
      if (org == null) return;
      JSONObject invitation = (JSONObject) JSONValue.parse(new String(readBody(ex), UTF_8));
      JSONObject tester = find(testers(org), "email", (String) invitation.get("email"));
      if (tester == null) {
        long now = System.currentTimeMillis() / 1000;
        tester = new JSONObject();
        tester.put("id", _nextId++);
        tester.put("name", invitation.get("name"));
        tester.put("email", invitation.get("email"));
        tester.put("email_status", "sent");
        tester.put("overall_status", "invited");
        tester.put("overall_status_modified_at", now);
        JSONObject sent = new JSONObject();
        sent.put("id", _nextId++);
        sent.put("status", "sent");
        sent.put("modified_at", now);
        tester.put("invitation", sent);
        tester.put("invitation_id", sent.get("id"));
        testers(org).add(tester);
      }
      respondJson(ex, 201, personView(org, tester, null), "invited tester " + invitation.get("email"));
    } else if (method.equals("GET") && (m = PEOPLE.matcher(path)).matches()) {
      JSONObject org = orgBySecret(ex, m.group(1));
      if (org == null) return;
      JSONArray people = new JSONArray();
      for (Object tester : testers(org)) people.add(personView(org, (JSONObject) tester, null));
      respondJson(ex, 200, people, people.size() + " people for key " + m.group(1));
    } else {
      respond(ex, 404, "text/plain", new byte[0], "no such route");
    }
  }

  // === Releases =====================================================================================================

  /** The organization of an API key whose request carries its build secret; otherwise answers 401, gives null. */
  private JSONObject orgBySecret(HttpExchange ex, String apiKey) throws IOException {
    JSONObject org = orgByKey(ex, apiKey);
    if (org != null && !org.get("build_secret").equals(ex.getRequestHeaders().getFirst("X-CRASHLYTICS-BUILD-SECRET"))) {
      respond(ex, 401, "text/plain", new byte[0], "wrong build secret for key " + apiKey);
      return null;
    }
    return org;
  }

  private void uploadRelease(HttpExchange ex, String apiKey, String bundleId) throws IOException {
    if (orgBySecret(ex, apiKey) == null) return;
    Upload upload = Upload.read(ex);
    if (upload == null) {
      respond(ex, 400, "text/plain", new byte[0], "not a multipart upload with a file");
      return;
    }
    String version = (String) upload.fields.get("display_version");
    String build = (String) upload.fields.get("build_version");
    JSONObject release = findRelease(apiKey, bundleId, version, build);
    if (release == null) {
      release = new JSONObject();
      release.put("api_key", apiKey);
      release.put("bundle_identifier", bundleId);
      release.put("display_version", version);
      release.put("build_version", build);
      release.put("emails", new HashSet<String>());
      release.put("groups", new HashSet<String>());
      _releases.add(release);
    }
    release.put("notify", Boolean.valueOf((String) upload.fields.get("notify")));
    File dir = new File(_storage, "releases/" + apiKey + "/" + bundleId + "/" + version + "/" + build);
    dir.mkdirs();
    write(new File(dir, upload.fileName), upload.file);
    respondJson(ex, 201, new JSONObject(), "stored release " + bundleId + " " + version + " (" + build + "), "
        + upload.file.length + " bytes, notify testers: " + release.get("notify"));
  }

  @SuppressWarnings("unchecked")
  private void release(HttpExchange ex, String method, String apiKey, String bundleId, String version, String build,
                       String action) throws IOException {
    JSONObject org = orgBySecret(ex, apiKey);
    if (org == null) return;
    JSONObject release = findRelease(apiKey, bundleId, version, build);
    String name = bundleId + " " + version + " (" + build + ")";
    if (release == null) {
      respond(ex, 404, "text/plain", new byte[0], "no release " + name);
      return;
    }
    Set<String> emails = (Set<String>) release.get("emails");
    Set<String> groups = (Set<String>) release.get("groups");
    if (method.equals("GET") && action.isEmpty()) {
      JSONObject json = new JSONObject();
      Set<String> people = peopleWithAccess(release);
      json.put("summary", summary(release, "people_count", people.size()));
      // Authorized devices are always an empty list in this stub.
      json.put("authorized_devices", new JSONArray());
      JSONArray entries = new JSONArray();
      for (String email : people) entries.add(personView(org, testerOrEmail(org, email), release));
      json.put("entries", entries);
      respondJson(ex, 200, json, "release " + name);
    } else if (method.equals("GET") && action.equals("/access")) {
      JSONObject json = new JSONObject();
      json.put("summary", summary(release, "tester_count", testers(org).size()));
      Set<String> everyone = new HashSet<String>(emails);
      for (Object tester : testers(org)) everyone.add((String) ((JSONObject) tester).get("email"));
      JSONArray entries = new JSONArray();
      for (String email : everyone) entries.add(personView(org, testerOrEmail(org, email), release));
      json.put("entries", entries);
      JSONArray groupsJson = new JSONArray();
      for (Object g : groups(org)) {
        JSONObject group = (JSONObject) g;
        JSONArray members = (JSONArray) group.get("members");
        long withAccess = 0;
        for (Object member : members) withAccess += hasAccess(release, (String) member) ? 1 : 0;
        JSONObject view = new JSONObject();
        view.put("id", group.get("id"));
        view.put("name", group.get("name"));
        view.put("access", groups.contains(group.get("alias")) ? "enabled" : "disabled");
        view.put("tester_count", (long) members.size());
        view.put("release_tester_count", withAccess);
        groupsJson.add(view);
      }
      json.put("groups", groupsJson);
      respondJson(ex, 200, json, "access to release " + name);
    } else if (method.equals("GET") && action.equals("/notes")) {
      JSONObject json = new JSONObject();
      json.put("notes", release.get("notes"));
      respondJson(ex, 200, json, "notes of release " + name);
    } else if (method.equals("POST") && action.equals("/notes")) {
      JSONObject json = (JSONObject) JSONValue.parse(new String(readBody(ex), UTF_8));
      release.put("notes", json.get("notes"));
      respondJson(ex, 200, json, "set the notes of release " + name + ": " + json.get("notes"));
    } else if (method.equals("POST") && action.startsWith("/access/")) {
      boolean enable = action.endsWith("enable");
      JSONObject change = (JSONObject) JSONValue.parse(new String(readBody(ex), UTF_8));
      Set<String> changedEmails = new HashSet<String>((JSONArray) change.get("emails"));
      if (Boolean.TRUE.equals(change.get("all_testers"))) {
        for (Object tester : testers(org)) changedEmails.add((String) ((JSONObject) tester).get("email"));
      }
      for (Object alias : (JSONArray) change.get("group_aliases")) {
        if (find(groups(org), "alias", (String) alias) == null) {
          respond(ex, 404, "text/plain", new byte[0], "no group " + alias);
          return;
        }
      }
      if (enable) {
        emails.addAll(changedEmails);
        groups.addAll((JSONArray) change.get("group_aliases"));
      } else {
        emails.removeAll(changedEmails);
        groups.removeAll((JSONArray) change.get("group_aliases"));
      }
      respondJson(ex, 200, new JSONObject(), (enable ? "enabled" : "disabled") + " access to release " + name + " for "
          + changedEmails + " and groups " + change.get("group_aliases"));
    } else {
      respond(ex, 404, "text/plain", new byte[0], "no such route");
    }
  }

  private JSONObject findRelease(String apiKey, String bundleId, String version, String build) {
    for (JSONObject release : _releases) {
      if (release.get("api_key").equals(apiKey) && release.get("bundle_identifier").equals(bundleId)
          && release.get("display_version").equals(version) && release.get("build_version").equals(build)) {
        return release;
      }
    }
    return null;
  }

  private static JSONObject summary(JSONObject release, String countKey, long count) {
    JSONObject summary = new JSONObject();
    summary.put("bundle_identifier", release.get("bundle_identifier"));
    summary.put("display_version", release.get("display_version"));
    summary.put("build_version", release.get("build_version"));
    summary.put(countKey, count);
    // The install count is fixed at 0 in this stub, whatever testers have done, so callers never
    // see installs.
    summary.put("tester_with_install_count", 0L);
    return summary;
  }

  /** The emails given access directly or through an enabled group. */
  @SuppressWarnings("unchecked")
  private Set<String> peopleWithAccess(JSONObject release) {
    Set<String> people = new HashSet<String>((Set<String>) release.get("emails"));
    JSONObject org = find(_organizations, "api_key", (String) release.get("api_key"));
    for (String alias : (Set<String>) release.get("groups")) {
      people.addAll((JSONArray) find(groups(org), "alias", alias).get("members"));
    }
    return people;
  }

  private boolean hasAccess(JSONObject release, String email) {
    return peopleWithAccess(release).contains(email);
  }

  private static JSONArray testers(JSONObject org) {
    if (org.get("testers") == null) org.put("testers", new JSONArray());
    return (JSONArray) org.get("testers");
  }

  private static JSONArray groups(JSONObject org) {
    return org.get("groups") == null ? new JSONArray() : (JSONArray) org.get("groups");
  }

  private static JSONObject testerOrEmail(JSONObject org, String email) {
    JSONObject tester = find(testers(org), "email", email);
    if (tester != null) return tester;
    JSONObject person = new JSONObject();
    person.put("email", email);
    return person;
  }

  /** A person as the people JSON gives it: with its groups, and its access when a release is named. */
  private JSONObject personView(JSONObject org, JSONObject person, JSONObject release) {
    JSONObject view = new JSONObject(person);
    JSONArray memberOf = new JSONArray();
    for (Object g : groups(org)) {
      JSONObject group = (JSONObject) g;
      if (((JSONArray) group.get("members")).contains(person.get("email"))) {
        JSONObject short_ = new JSONObject();
        short_.put("id", group.get("id"));
        short_.put("name", group.get("name"));
        memberOf.add(short_);
      }
    }
    view.put("groups", memberOf);
    if (release != null) view.put("access", hasAccess(release, (String) person.get("email")) ? "enabled" : "disabled");
    return view;
  }

  // === OAuth ========================================================================================================

  private void token(HttpExchange ex, Map<String, String> query) throws IOException {
    String email;
    if ("password".equals(query.get("grant_type"))) {
      Map<String, String> form = parseForm(new String(readBody(ex), UTF_8));
      email = form.get("username");
      JSONObject user = email == null ? null : _users.get(email);
      if (user == null || !user.get("password").equals(form.get("password"))) {
        respond(ex, 401, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(UTF_8), "wrong email or password for " + email);
        return;
      }
    } else if ("refresh_token".equals(query.get("grant_type"))) {
      email = _refreshTokens.remove(String.valueOf(query.get("refresh_token")));
      if (email == null) {
        respond(ex, 401, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(UTF_8), "unknown refresh token");
        return;
      }
    } else {
      respond(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}".getBytes(UTF_8), "bad grant type");
      return;
    }
    String access = UUID.randomUUID().toString().replace("-", "");
    String refresh = UUID.randomUUID().toString().replace("-", "");
    _accessTokens.put(access, new Object[] {email, System.currentTimeMillis() + _tokenLifetimeMillis});
    _refreshTokens.put(refresh, email);
    JSONObject token = new JSONObject();
    token.put("access_token", access);
    token.put("refresh_token", refresh);
    token.put("token_type", "bearer");
    token.put("expires_in", _tokenLifetimeMillis / 1000);
    respondJson(ex, 200, token, "issued a token to " + email + " (" + query.get("grant_type") + ")");
  }

  /**
   * The user whose unexpired token the request carries, as a bearer token or in the access-token
   * header; otherwise answers 401 and gives null.
   */
  private String authenticatedUser(HttpExchange ex) throws IOException {
    Headers headers = ex.getRequestHeaders();
    String token = headers.getFirst("X-CRASHLYTICS-ACCESS-TOKEN");
    String authorization = headers.getFirst("Authorization");
    if (authorization != null && authorization.startsWith("Bearer ")) {
      token = authorization.substring("Bearer ".length());
    }
    Object[] session = token == null ? null : _accessTokens.get(token);
    if (session == null || (Long) session[1] < System.currentTimeMillis()) {
      respond(ex, 401, "text/plain", new byte[0], token == null ? "no token" : session == null ? "unknown token" : "expired token");
      return null;
    }
    return (String) session[0];
  }

  // === Keys, uploads and events =====================================================================================

  /** The organization of an API key; otherwise answers 401 and gives null. */
  private JSONObject orgByKey(HttpExchange ex, String apiKey) throws IOException {
    JSONObject org = find(_organizations, "api_key", apiKey);
    if (org == null) respond(ex, 401, "text/plain", new byte[0], "unknown API key " + apiKey);
    return org;
  }

  private void deobs(HttpExchange ex, String apiKey) throws IOException {
    if (orgByKey(ex, apiKey) == null) return;
    Upload upload = Upload.read(ex);
    if (upload == null) {
      respond(ex, 400, "text/plain", new byte[0], "not a multipart upload with a file");
      return;
    }
    File dir = new File(_storage, "deobs/" + apiKey);
    dir.mkdirs();
    write(new File(dir, upload.fileName), upload.file);
    write(new File(dir, upload.fileName + ".fields.json"), upload.fields.toJSONString().getBytes(UTF_8));
    respondJson(ex, 201, new JSONObject(), "stored deobs " + upload.fileName + " (" + upload.file.length + " bytes) for key "
        + apiKey + " " + upload.fields);
  }

  /** A multipart/form-data body: its text fields and its one file. */
  private static class Upload {
    final JSONObject fields = new JSONObject();
    String fileName;
    byte[] file;

    /** Null when the body is not multipart or holds no file. */
    static Upload read(HttpExchange ex) throws IOException {
      String contentType = ex.getRequestHeaders().getFirst("Content-Type");
      int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
      if (boundaryAt < 0) return null;
      String boundary = "--" + contentType.substring(boundaryAt + "boundary=".length()).replace("\"", "");
      String body = new String(readBody(ex), LATIN_1);
      Upload upload = new Upload();
      for (String part : body.split(Pattern.quote(boundary))) {
        int headerEnd = part.indexOf("\r\n\r\n");
        if (headerEnd < 0) continue;
        String partHeaders = part.substring(0, headerEnd);
        String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
        Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders);
        Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(partHeaders);
        if (!name.find()) continue;
        if (filename.find()) {
          upload.fileName = new File(filename.group(1)).getName();
          upload.file = content.getBytes(LATIN_1);
        } else {
          upload.fields.put(name.group(1), new String(content.getBytes(LATIN_1), UTF_8));
        }
      }
      return upload.file == null ? null : upload;
    }
  }

  private void buildEvent(HttpExchange ex, String apiKey, String bundleId) throws Exception {
    JSONObject org = orgByKey(ex, apiKey);
    if (org == null) return;
    if (!org.get("build_secret").equals(ex.getRequestHeaders().getFirst("X-CRASHLYTICS-BUILD-SECRET"))) {
      respond(ex, 401, "text/plain", new byte[0], "wrong build secret for key " + apiKey);
      return;
    }
    JSONObject event = (JSONObject) JSONValue.parse(new String(readBody(ex), UTF_8));
    event.put("api_key", apiKey);
    event.put("bundle_identifier", bundleId);
    event.put("tool", ex.getRequestHeaders().getFirst("X-CRASHLYTICS-TOOL-ID") + " " + ex.getRequestHeaders().getFirst("X-CRASHLYTICS-TOOL-VERSION"));
    Writer out = new OutputStreamWriter(new FileOutputStream(new File(_storage, "build_events.jsonl"), true), UTF_8);
    try {
      out.write(event.toJSONString() + "\n");
    } finally {
      out.close();
    }
    respondJson(ex, 201, new JSONObject(), "stored build event " + event);
  }

  // === Software =====================================================================================================

  /** Answers with the software when its latest version is newer than the caller's, else 404. */
  private void software(HttpExchange ex, String name, String platform, String bundleId, JSONObject seeded,
                        String currentVersion, String downloadPath) throws IOException {
    String latest = (String) seeded.get("latest_version");
    if (currentVersion != null && compareVersions(latest, currentVersion) <= 0) {
      respond(ex, 404, "text/plain", new byte[0], bundleId + " " + currentVersion + " is up to date");
      return;
    }
    String base = "http://127.0.0.1:" + getPort();
    JSONObject latestJson = new JSONObject();
    latestJson.put("download_url", base + downloadPath);
    latestJson.put("release_notes", seeded.get("release_notes"));
    JSONObject software = new JSONObject();
    software.put("name", name);
    software.put("bundle_identifier", bundleId);
    software.put("platform", platform);
    software.put("latest_version", latest);
    software.put("latest", latestJson);
    respondJson(ex, 200, software, "offered " + bundleId + " " + latest + " over " + currentVersion);
  }

  static int compareVersions(String a, String b) {
    String[] as = a.split("\\D+");
    String[] bs = b.split("\\D+");
    for (int i = 0; i < Math.max(as.length, bs.length); i++) {
      long x = i < as.length && !as[i].isEmpty() ? Long.parseLong(as[i]) : 0;
      long y = i < bs.length && !bs[i].isEmpty() ? Long.parseLong(bs[i]) : 0;
      if (x != y) return x < y ? -1 : 1;
    }
    return 0;
  }

  /** A jar whose manifest gives the version under the named section, as SDK jars carry it. */
  private static byte[] jar(String section, String version) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    Attributes attributes = new Attributes();
    attributes.put(Attributes.Name.SPECIFICATION_VERSION, version);
    manifest.getEntries().put(section, attributes);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The jar built here holds only a manifest carrying the requested version under the named
    // section and no class files, unlike a real SDK or integration download, which ships the
    // library's classes.
    new JarOutputStream(bytes, manifest).close();
    return bytes.toByteArray();
  }

  private void icon(HttpExchange ex, String appId) throws IOException {
    JSONObject app = null;
    for (Object org : _organizations) {
      JSONObject found = find((JSONArray) ((JSONObject) org).get("apps"), "id", appId);
      if (found != null) app = found;
    }
    if (app == null) {
      respond(ex, 404, "text/plain", new byte[0], "no icon for " + appId);
      return;
    }
    // The icon is a plain 64 by 64 square filled with the app's seeded colour, whereas a real app
    // icon is the app's own artwork.
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    int rgb = Color.decode((String) app.get("icon_color")).getRGB();
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    respond(ex, 200, "image/png", png.toByteArray(), "icon of " + appId);
  }

  // === Views of the state ===========================================================================================

  private JSONObject userView(String email) {
    JSONObject user = new JSONObject();
    user.put("email", email);
    user.put("name", _users.get(email).get("name"));
    return user;
  }

  private JSONArray orgsOf(String email) {
    JSONArray orgs = new JSONArray();
    for (Object org : _organizations) {
      if (((JSONArray) ((JSONObject) org).get("members")).contains(email)) orgs.add(orgView((JSONObject) org));
    }
    return orgs;
  }

  private JSONObject memberOrg(String email, String orgId) {
    JSONObject org = find(_organizations, "id", orgId);
    return org != null && ((JSONArray) org.get("members")).contains(email) ? org : null;
  }

  private static JSONObject orgView(JSONObject org) {
    JSONObject view = new JSONObject(org);
    view.remove("members");
    view.remove("apps");
    return view;
  }

  private static JSONObject appView(JSONObject app) {
    JSONObject view = new JSONObject(app);
    view.remove("issues");
    view.remove("icon_color");
    view.put("icon64_url", "/icons/" + app.get("id") + ".png");
    return view;
  }

  private static JSONObject find(JSONArray array, String key, String value) {
    for (Object item : array) {
      if (value.equals(((JSONObject) item).get(key))) return (JSONObject) item;
    }
    return null;
  }

  // === HTTP helpers =================================================================================================

  private static Map<String, String> parseForm(String form) throws IOException {
    Map<String, String> values = new HashMap<String, String>();
    if (form == null) return values;
    for (String pair : form.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return values;
  }

  private static byte[] readBody(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
    return body.toByteArray();
  }

  private static void write(File file, byte[] bytes) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(bytes);
    } finally {
      out.close();
    }
  }

  private void respondJson(HttpExchange ex, int status, Object json, String what) throws IOException {
    respond(ex, status, "application/json", JSONValue.toJSONString(json).getBytes(UTF_8), what);
  }

  /**
   * Sends the answer and prints the request's line, with the identity the client sent.
   */
  private void respond(HttpExchange ex, int status, String contentType, byte[] body, String what) throws IOException {
    Headers in = ex.getRequestHeaders();
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status + ": " + what
        + " [tool=" + in.getFirst("X-CRASHLYTICS-TOOL-ID") + " " + in.getFirst("X-CRASHLYTICS-TOOL-VERSION")
        + ", client=" + in.getFirst("X-CRASHLYTICS-CLIENT-TYPE") + " " + in.getFirst("X-CRASHLYTICS-CLIENT-VERSION")
        + ", environment=" + in.getFirst("X-CRASHLYTICS-ENVIRONMENT-ID") + " " + in.getFirst("X-CRASHLYTICS-ENVIRONMENT-VERSION")
        + ", os=" + in.getFirst("X-CRASHLYTICS-OS") + "]");
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.getResponseHeaders().set("X-Request-Id", UUID.randomUUID().toString());
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      OutputStream out = ex.getResponseBody();
      out.write(body);
      out.close();
    }
  }
}
