/*
 * Declares the client contract for a remote web API: signing in by password or token, listing
 * organizations, apps and issues, uploading and downloading files, looking up SDK integrations,
 * describing the calling client, and managing over-the-air releases and testers. Blocking methods
 * return results and throw IOException, many also AuthenticationException, while the async methods
 * and fetchApps return void and report through an ApiCallback. Upload progress goes to an
 * UploadProgressListener. Shared constants give JSON key names, service URLs, MIME types and
 * platform names.
 */
package com.crashlytics.api;

import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseSummary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public interface WebApi {
	
	/**
	 * Each operation has a success method paired with a failure method that receives the
	 * exception.
	 */
	public interface ApiCallback {
		/**
		 * Every callback receives the WebApi instance that raised it, so one callback object can
		 * serve several instances and still tell which one reported.
		 */
		public void onAuthenticated(WebApi webApi, User user);
		public void onAuthenticateException(WebApi webApi, Exception e);
		public void onRetrievedOrganizations(WebApi webApi,
				List<Organization> orgs);
		public void onOrganizationException(WebApi webApi, Exception e);
		public void onRetrievedApps(WebApi webApi, List<App> apps);
		public void onAppException(WebApi webApi, Exception e);
	}
	
	/**
	 * Every method is a no-op, so callers override only the notifications they need.
	 */
	public class ApiCallbackAdapter implements ApiCallback {
        
        @Override
        public void onAuthenticated(WebApi webApi, User user) {}

        @Override
        public void onAuthenticateException(WebApi webApi, Exception e) {}

        @Override
        public void onRetrievedOrganizations(WebApi webApi,
                List<Organization> orgs) {}

        @Override
        public void onOrganizationException(WebApi webApi, Exception e) {}

        @Override
        public void onRetrievedApps(WebApi webApi, List<App> apps) {}

        @Override
        public void onAppException(WebApi webApi, Exception e) {}
        
    }
	
	public interface UploadProgressListener {
        /**
         * Both counts are longs, so files past Integer.MAX_VALUE bytes, about 2 GB, do not
         * overflow them. Of this interface's methods only createDistribution takes a listener.
         */
        public void bytesWritten(long bytes, long total);
	}

	/**
	 * JSON_USER_NAME and JSON_ORG_NAME both hold "name" but are separate constants, so editing one
	 * key leaves the other unchanged.
	 */
	public static final String JSON_USER_EMAIL = "email";
	public static final String JSON_USER_NAME = "name";
	public static final String JSON_USER_PASSWORD = "password";
	public static final String JSON_SESSION_TOKEN = "token";

	/**
	 * Organization's JSON constructor reads these keys. Changing a value changes which field it
	 * parses, and apps_counts and enrollments must be JSON objects.
	 */
	public static final String JSON_ORGS_ARRAY = "organizations";
	public static final String JSON_ORG_ID = "id";
	public static final String JSON_ORG_ALIAS = "alias";
	public static final String JSON_ORG_APPS_COUNTS = "apps_counts";
	public static final String JSON_ORG_NAME = "name";
	public static final String JSON_ORG_API_KEY = "api_key";
	public static final String JSON_ORG_BUILD_SECRET = "build_secret";
	public static final String JSON_ORG_ENROLLMENTS = "enrollments";

	public static final String JSON_PLATFORM_ANDROID = "android";

	/**
	 * This value has no trailing slash, so a path appended to it needs its own leading slash.
	 */
	public static final String DEFAULT_BASE_API_URL = "https://api.crashlytics.com";
	public static final String URL_SIGNUP = "http://www.crashlytics.com";
	public static final String URL_FORGOT_PW = "http://www.crashlytics.com/accounts/password/new";
	public static final String URL_SECURITY = "http://crash.io/LKHyRj";

	/**
	 * Either constant fits the mimeType argument of sendFile.
	 */
	public static final String MIME_TYPE_ZIP = "application/zip";
    public static final String MIME_TYPE_JSON = "application/json";

    /**
     * PLATFORM_ANDROID and JSON_PLATFORM_ANDROID hold the same text as independent constants;
     * changing one does not change the other.
     */
    public static final String PLATFORM_ANDROID = "android";

    /**
     * Blocking counterpart of asyncAuthenticate: it hands back the User as its result and signals
     * failure by throwing IOException instead of calling onAuthenticateException.
     */
    public abstract User authenticateUser(String email, String password) throws IOException;
	/**
	 * The async variants return void and declare no checked exceptions, so results and errors can
	 * reach the caller only through the callback.
	 */
	public abstract void asyncAuthenticate(String email, String password,
			ApiCallback callback);

	public abstract User authenticateWithToken(String token) throws IOException;
	public abstract void asyncAuthenticateWithToken(String token,
			ApiCallback callback);

	public abstract List<Organization> getOrgs(boolean forceRefresh) throws IOException, AuthenticationException;

	/**
	 * fetchApps takes no organization or forceRefresh flag and returns void, so the app list
	 * reaches the caller only through onRetrievedApps or onAppException.
	 */
	public abstract void fetchApps(ApiCallback retrieveAppsCallback);

	public abstract List<App> getApps(Organization org, boolean forceRefresh) throws IOException, AuthenticationException;
    public abstract List<App> getApps(boolean forceRefresh) throws IOException, AuthenticationException;

    public abstract List<Issue> getIssues(App app, boolean forceRefresh) throws IOException, AuthenticationException;

    /**
     * sendFile and downloadFile can fail in two ways, a false result or a thrown IOException, so
     * callers must handle both.
     */
    public abstract boolean sendFile(URL url, File file, String fileParamName,
            String mimeType, Map<String, String> extraFields) throws IOException;

    public abstract boolean downloadFile(URL url, File file) throws IOException;

	/**
	 * One overload takes an Organization and the other takes its API key directly, the value
	 * Organization.getApiKey returns.
	 */
	public abstract Software getSoftwareIntegration(Organization org,
            String platform, String bundleId, String version) throws IOException;
	public abstract Software getSoftwareIntegration(String orgApiKey,
			String platform, String bundleId, String version) throws IOException;

	public abstract Software getAndroidSDK(Organization org, String version)
			throws IOException;
	/**
	 * Unlike the getSoftwareIntegration pair, this overload takes an OS name rather than an API
	 * key, so passing org.getApiKey() here does not select the same lookup as the Organization
	 * overload.
	 */
	public abstract Software getAndroidSDK(String osName, String version)
			throws IOException;

	public abstract String getBaseApiUrl();

	public abstract User getCurrentUser();
	
	public abstract void logout();
	
	/**
	 * Eight setters, each taking one String and returning nothing; WebApi declares no matching
	 * getters, so these values cannot be read back through the interface.
	 */
	public void setUserAgent(String userAgent);

	public void setClientType(String clientType);
	
	public void setClientVersion(String clientVersion);
	
	public void setEnvironmentId(String environmentId);
	
	public void setEnvironmentVersion(String environmentVersion);
	
	public void setToolId(String toolId);
	
	public void setToolVersion(String toolVersion);
	
	public void setOperatingSystem(String operatingSystem);
	
    //////////////////////
    // Crashlytics OTA API
    //////////////////////

    public static enum AppStatus {
        /**
         * AppStatus has a single constant, so a switch over it needs only one case.
         */
        CONFIGURED
    }

    /**
     * Each constant carries its own lowercase text. Renaming a constant does not change what
     * getPathComponent returns.
     */
    public static enum AccessChange {
        ENABLE("enable"), DISABLE("disable");

        private final String _pathComponent;

        private AccessChange(String pathComponent) {
            this._pathComponent = pathComponent;
        }

        public String getPathComponent() {
            return _pathComponent;
        }
    }

    /**
     * The distribution methods identify the organization by apiKey and buildSecret, the pair
     * exposed by Organization.getApiKey and getBuildSecret.
     */
    boolean createDistribution(String apiKey, String buildSecret,
            AppRelease appRelease, DistributionData distributionData,
            boolean notify, UploadProgressListener uploadProgressListener)
            throws AuthenticationException, IOException;

    /**
     * Returns a raw JSONObject rather than a typed model, so callers read the result by key and
     * get no compile-time check on field names.
     */
    JSONObject inviteTester(String apiKey, String buildSecret, String name, String email)
            throws AuthenticationException, IOException;

    /**
     * After the key pair, a release is addressed by bundleId, version and buildVersion.
     * getReleaseNotes, setReleaseNotes, getRelease, getAccessToRelease, updateAccess and
     * asyncNotifyBuildEvent all take these five Strings in this order. Because every one is a
     * String, swapping two still compiles.
     */
    ReleaseNotes getReleaseNotes(String apiKey, String buildSecret, String bundleId, String version,
            String buildVersion) throws AuthenticationException, IOException;

    boolean setReleaseNotes(String apiKey, String buildSecret, String bundleId, String version,
            String buildVersion, ReleaseNotes releaseNotes)
            throws AuthenticationException, IOException;

    /**
     * Needs only the key pair, since it covers the organization as a whole rather than one build.
     */
    List<ReleaseSummary> getReleaseSummaries(String apiKey, String buildSecret)
            throws AuthenticationException, IOException;

    Release getRelease(String apiKey, String buildSecret, String bundleId, String version,
            String buildVersion) throws AuthenticationException, IOException;

    Release getAccessToRelease(String apiKey, String buildSecret, String bundleId, String version,
            String buildVersion) throws AuthenticationException, IOException;

    /**
     * AccessChange selects whether the listed emails and group aliases are enabled or disabled.
     */
    boolean updateAccess(String apiKey, String buildSecret, String bundleId, String version,
            String buildVersion, List<String> emails, List<String> groupAliases,
            AccessChange accessChange, boolean isAllTesters)
            throws AuthenticationException, IOException;

    List<Person> getPeopleInOrganization(String apiKey, String buildSecret)
            throws AuthenticationException, IOException;

    /**
     * getApp calls its refresh flag force, while getOrg takes none, so getOrg offers no way for
     * the caller to ask for a refresh.
     */
    App getApp(String id, boolean force) throws IOException, AuthenticationException;
    Organization getOrg(String id) throws IOException, AuthenticationException;
    /**
     * The result is an untyped Map of String to Object, so callers must cast each value to the
     * type they expect.
     */
    Map<String, Object> getEnrollments(Organization org) throws IOException, AuthenticationException;

    /**
     * This method returns nothing, declares no exceptions and takes no callback, so the caller
     * gets no result or failure from it.
     */
    void asyncNotifyBuildEvent(String apiKey, String buildSecret, String bundleId, String version,
                               String buildVersion);

}
