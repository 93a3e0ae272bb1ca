/*
 * Describes the values that project code reads from an Android manifest, plus a checked exception
 * for manifest read failures. The factory asks for the API key, package name, application name and
 * launcher icon. It prefers the manifest's API key over the properties file's.
 */
package com.crashlytics.tools.android.project;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Manifest file data
 */
public interface ManifestData {

    /**
     * Checked exception whose message is meant for the user. An optional cause can be kept for the
     * logs.
     */
    class ManifestIOException extends IOException {
        public ManifestIOException(String userFriendlyMessage) {
            super(userFriendlyMessage);
        }

        public ManifestIOException(String userFriendlyMessage, Throwable stackTraceForTheLogs) {
            super(userFriendlyMessage, stackTraceForTheLogs);
        }
    }

    public static final String PERMISSION_INTERNET = "android.permission.INTERNET";
    public static final String METADATA_API_KEY = "com.crashlytics.ApiKey";

    /**
     * The boxed Integer return type lets an implementation return null in place of a version code.
     */
    Integer getVersionCodeOrNull();

    String getVersionName();

    boolean declaresService(String className);

    String getMainActivity();

    String getApplicationClass();

    Hashtable<String, String> getMetaData();

    String getApplicationName();

    boolean usesPermission(String permission);

    String getPackageName();

    File getLauncherIcon();

    /**
     * An absent Optional makes the factory fall back to the "apiKey" property.
     */
    Optional<String> getApiKey();
}
