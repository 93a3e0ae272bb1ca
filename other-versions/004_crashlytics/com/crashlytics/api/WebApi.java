/*
 * Client contract for the remote service: authentication by password or session token, listing
 * organizations, apps and issues, uploading and downloading files, and fetching software and
 * Android SDK builds. The blocking methods return their result or throw IOException, and the
 * listing calls also throw AuthenticationException. The async methods declare neither a result nor
 * an exception, so their outcome can reach the caller only through an ApiCallback. The JSON_*
 * strings are field names such as email, token and api_key. DeveloperTools.setWebApi compares
 * getBaseApiUrl with DEFAULT_BASE_API_URL to spot a non-default host.
 */
package com.crashlytics.api;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface WebApi {

    /**
     * CONFIGURED is the only status value declared.
     */
    public static enum AppStatus {
        CONFIGURED
    };

    public static final String JSON_USER_EMAIL = "email";
    public static final String JSON_USER_NAME = "name";
    public static final String JSON_USER_PASSWORD = "password";
    public static final String JSON_SESSION_TOKEN = "token";
    public static final String JSON_ORGS_ARRAY = "organizations";
    public static final String JSON_ORG_ID = "id";
    public static final String JSON_ORG_ALIAS = "alias";
    public static final String JSON_ORG_APPS_COUNTS = "apps_counts";
    /**
     * Same value as JSON_USER_NAME, so the two constants read the same key.
     */
    public static final String JSON_ORG_NAME = "name";
    public static final String JSON_ORG_API_KEY = "api_key";
    public static final String JSON_PLATFORM_ANDROID = "android";

    /**
     * Interface fields are implicitly public static final, so this and the other unmodified
     * constants are as visible as the public ones. DeveloperTools.setWebApi logs a warning for any
     * base URL other than this one.
     */
    static final String DEFAULT_BASE_API_URL = "https://api.crashlytics.com";

    static final String URL_SIGNUP = "http://www.crashlytics.com";
    static final String URL_FORGOT_PW = "http://www.crashlytics.com/accounts/password/new";
    public static final String URL_SECURITY = "http://crash.io/LKHyRj";

    public static final String MIME_TYPE_ZIP = "application/zip";
    public static final String MIME_TYPE_JSON = "application/json";

    /**
     * Holds the same string as JSON_PLATFORM_ANDROID.
     */
    String PLATFORM_ANDROID = "android";

    public abstract void logout();

    public abstract User authenticateUser(String email, String password) throws IOException;

    /**
     * Returns nothing and declares no exception, so a caller learns the outcome only through the
     * callback, whose interface has onAuthenticated and onAuthenticateException.
     */
    public abstract void asyncAuthenticate(final String email, final String password,
            final ApiCallback callback);

    public abstract User authenticateWithToken(String sessionToken) throws IOException;

    public abstract void asyncAuthenticateWithToken(String sessionToken,
            final ApiCallback callbackAdapter);

    public abstract List<Organization> getOrgs(final boolean forceRefresh) throws IOException,
            AuthenticationException;

    /**
     * Like asyncAuthenticate, the outcome can arrive only through the callback, which has
     * onRetrievedApps and onAppException.
     */
    public abstract void fetchApps(final ApiCallback callback);

    public abstract List<App> getApps(final Organization organization, final boolean forceRefresh)
            throws IOException, AuthenticationException;

    public abstract List<App> getApps(final boolean forceRefresh) throws IOException,
            AuthenticationException;

    public abstract List<Issue> getIssues(final App app, final boolean forceRefresh)
            throws IOException, AuthenticationException;

    /**
     * Failure can show up as a false result or as an IOException, so callers need to handle both.
     */
    public abstract boolean sendFile(URL endpoint,
            final File file,
            final String mimeType,
            final String parameterName,
            Map<String, String> headers) throws IOException;

    /**
     * DefaultSDKManager.updateCachedSDK returns this result as its own, with the target set to the
     * per-key crashlytics.jar.
     */
    public abstract boolean downloadFile(final URL url, final File target) throws IOException;

    public abstract Software getSoftwareIntegration(final Organization org,
            final String osName,
            final String osArch,
            final String currentSwVersion) throws IOException;

    public abstract Software getSoftwareIntegration(final String apiKey,
            final String osName,
            final String osArch,
            final String currentSwVersion) throws IOException;

    public abstract Software getAndroidSDK(final Organization org, final String currentSdkVersion)
            throws IOException;

    /**
     * DefaultSDKManager calls this with the key's cached version, or 0.0.0 when that is unknown.
     * It treats a null return as nothing to download.
     */
    public abstract Software getAndroidSDK(final String apiKey, final String currentSdkVersion)
            throws IOException;

    public abstract String getBaseApiUrl();

    public abstract void setUserAgent(final String ua);

    public abstract User getCurrentUser();

    /**
     * Six events in three success and failure pairs: authentication, organizations and apps.
     */
    public static interface ApiCallback {
        public abstract void onAuthenticated(final WebApi api, final User user);

        public abstract void onAuthenticateException(final WebApi api, final Exception e);

        public abstract void onRetrievedOrganizations(final WebApi api,
                final List<Organization> orgs);

        public abstract void onOrganizationException(final WebApi api, final Exception e);

        public abstract void onRetrievedApps(final WebApi api, final List<App> apps);

        public abstract void onAppException(final WebApi api, final Exception e);

    }

    /**
     * Every handler has an empty body, so any event a subclass does not override is dropped,
     * including the exception events.
     */
    public static class ApiCallbackAdapter implements ApiCallback {
        @Override
        public void onAuthenticated(WebApi api, User user) {
        }

        @Override
        public void onRetrievedOrganizations(WebApi api, List<Organization> orgs) {
        }

        @Override
        public void onRetrievedApps(WebApi api, List<App> apps) {
        }

        @Override
        public void onAuthenticateException(WebApi api, Exception e) {
        }

        @Override
        public void onOrganizationException(WebApi api, Exception e) {
        }

        @Override
        public void onAppException(WebApi api, Exception e) {
        }
    }

}
