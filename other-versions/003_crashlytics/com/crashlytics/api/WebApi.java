/*
 * Declares the client contract for the web API: signing in by password or token, listing
 * organizations, apps and issues, transferring files, and looking up SDK releases. It also holds
 * the JSON field names that User and Organization read. The async methods report through
 * ApiCallback, which pairs each successful result with its own exception callback.
 * ApiCallbackAdapter provides no-op versions of all six so a caller overrides only the ones it
 * needs.
 */
package com.crashlytics.api;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface WebApi {

    static final String MIME_TYPE_ZIP = "application/zip";
    static final String MIME_TYPE_JSON = "application/json";
    static final String DEFAULT_BASE_API_URL = "https://api.crashlytics.com";
    static final String URL_SIGNUP = "http://www.crashlytics.com";
    static final String URL_FORGOT_PW = "http://www.crashlytics.com/accounts/password/new";
    static final String URL_SECURITY = "http://crash.io/LKHyRj";
    
    /**
     * Lists CONFIGURED as its only status value, unlike the fuller App.Status enum.
     */
    static enum AppStatus{CONFIGURED};
    public static final String PLATFORM_ANDROID = "android";
    
    // json field names and known values
    static final String JSON_USER_EMAIL = "email";
    static final String JSON_USER_NAME = "name";
    static final String JSON_USER_PASSWORD = "password";

    /**
     * The organization ID key and the user name key share the text "name" and "id" with App's
     * keys. Each constant applies only to the object it is read from.
     */
    static final String JSON_ORG_ID = "id";
    static final String JSON_ORG_ALIAS = "alias";
    static final String JSON_ORG_APPS_COUNTS = "apps_counts";
    static final String JSON_ORG_NAME = "name";
    static final String JSON_ORG_API_KEY = "api_key";
    static final String JSON_SESSION_TOKEN = "token";
    static final String JSON_ORGS_ARRAY = "organizations";


    static final String JSON_PLATFORM_ANDROID = "android";
    
    /**
     * For each request, a caller should expect either its success method or its matching exception
     * method. For example, asyncAuthenticate leads to onAuthenticated or onAuthenticateException.
     */
    static interface ApiCallback {
        void onAuthenticated(WebApi api, User user);

        void onAuthenticateException(WebApi api, Exception exception);
        
        void onRetrievedOrganizations(WebApi api, List<Organization> orgs);

        void onOrganizationException(WebApi api, Exception exception);
        
        void onRetrievedApps(WebApi api, List<App> apps);
        
        void onAppException(WebApi api, Exception exception);
    }
    
    /**
     * Every method is empty, so an anonymous subclass only needs to override, say, onRetrievedApps
     * to handle one result.
     */
    static class ApiCallbackAdapter implements ApiCallback {
        @Override
        public void onAuthenticated(WebApi api, User user) {
        }
        @Override
        public void onAuthenticateException(WebApi api, Exception exception) {
        }
        @Override
        public void onRetrievedOrganizations(WebApi api, List<Organization> orgs) {
        }
        @Override
        public void onOrganizationException(WebApi api, Exception exception) {
        }
        @Override
        public void onRetrievedApps(WebApi api, List<App> apps) {
        }
        @Override
        public void onAppException(WebApi api, Exception exception) {}
    }
    
    void setUserAgent(String userAgent);
    
    User getCurrentUser();

    void logout();

    User authenticateUser(String userName, String password) throws IOException;

    void asyncAuthenticate(String userName, String password, ApiCallback callback);
    
    User authenticateWithToken(String token) throws IOException;

    void asyncAuthenticateWithToken(String token, ApiCallback callback);
    
    List<Organization> getOrgs(boolean includeApps) throws IOException, AuthenticationException;
    
    void fetchApps(ApiCallback callback);
    
   /**
    * One overload lists the apps of a given organization. The other takes a forceRefresh flag, as
    * does getIssues.
    */
   List<App> getApps(Organization selectedOrg, boolean includeIssues) throws IOException, AuthenticationException;
   List<App> getApps(boolean forceRefresh) throws IOException, AuthenticationException;
   List<Issue> getIssues(App app, boolean forceRefresh) throws IOException, AuthenticationException;
    
    boolean sendFile(URL targetUrl, File file, String mimeType, String method, Map<String, String> parameters) throws IOException;
    boolean downloadFile(URL url, File destinationFile) throws IOException;
    
    /**
     * The two overloads identify the target differently: one by organization and app key, the
     * other by bundle ID and API key. Both return a Software record.
     */
    Software getSoftwareIntegration(Organization org, String appKey, String platform, String type) throws IOException;
    Software getSoftwareIntegration(String bundleId, String platform, String apiKey, String type) throws IOException;
    
    Software getAndroidSDK(Organization org, String appKey) throws IOException;
    Software getAndroidSDK(String apiKey, String type) throws IOException;
    
    /**
     * App.getIconImageOrNull prepends this value to icon paths that do not start with "http".
     */
    String getBaseApiUrl();
    
    void prefetchAppIcons();
    
}
