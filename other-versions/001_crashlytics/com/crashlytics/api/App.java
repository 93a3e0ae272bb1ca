/*
 * Models one app of an organization: id, name, bundle identifier, platform, icon URL, device and
 * issue counts, owning organization and backend status. The JSON constructor reads each field by
 * key, narrows the two counts from Long to int and maps the status string onto the Status enum,
 * then delegates to the main constructor, which requires a non-empty bundle id. Two apps are equal
 * when their organizations are equal and their bundle ids match exactly, and hashing uses the
 * bundle id alone. getIconImageOrNull turns a relative icon path into an absolute URL, downloads
 * and decodes the image with ImageIO, and returns null when that fails.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;

public class App {

    /**
     * App's backend status
     */
    public static enum Status {
        ACTIVATED, BUILT, CONFIGURED, NEW, DELETED, UNKNOWN,
    }

    /**
     * valueOf matches constant names exactly, so the string is upper-cased first: "built" gives
     * BUILT. An unmatched name throws IllegalArgumentException and a null one throws
     * NullPointerException from toUpperCase; catching Exception logs either and yields UNKNOWN.
     */
    private static Status statusFromString(String statusStr) {
        try {
            return Status.valueOf(statusStr.toUpperCase());
        }
        catch (Exception e) {
            DeveloperTools.logE("Unknown status string: " + statusStr, e);
            return Status.UNKNOWN;
        }
    }
    
    private static final Object JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_BUNDLE_ID = "bundle_identifier";
    private static final String JSON_PLATFORM = "platform";
    private static final String JSON_STATUS = "status";
    private static final String JSON_IMPACTED_DEVICE_COUNT = "impacted_devices_count";
    private static final String JSON_UNRESOLVED_ISSUE_COUNT = "unresolved_issues_count";
    private static final String JSON_ICON64_URL = "icon_url";

    private final String _id;
    private final String _name;
    private final String _bundleId;
    private final String _platform;
    private final String _icon64Url;
    private final int _impactedDeviceCount;
    private final int _unresolvedIssueCount;
    private final Organization _org;
    private final Status _status;
    
    public App(String id, String name, String bundleId, String platform,
            String icon64Url, int impactedDeviceCount, int unresolvedIssueCount,
            Organization org, Status status) {
        // Only the bundle id is validated; every other field, including the organization, may be
        // null.
        if (bundleId == null || bundleId.isEmpty()) {
            throw new IllegalArgumentException("Invalid bundleId: " + bundleId);
        }

        this._id = id;
        this._name = name;
        this._bundleId = bundleId;
        this._platform = platform;
        this._icon64Url = icon64Url;
        this._org = org;
        this._status = status;
        this._impactedDeviceCount = impactedDeviceCount;
        this._unresolvedIssueCount = unresolvedIssueCount;
    }
    
    /**
     * json-simple parses integral numbers as Long, hence the casts; a missing count field throws
     * NullPointerException here before the main constructor runs.
     */
    public App(JSONObject json, Organization org) {
        this((String)json.get(JSON_ID), (String)json.get(JSON_NAME), 
             (String)json.get(JSON_BUNDLE_ID), (String)json.get(JSON_PLATFORM),
             (String)json.get(JSON_ICON64_URL),
             ((Long)json.get(JSON_IMPACTED_DEVICE_COUNT)).intValue(),
             ((Long)json.get(JSON_UNRESOLVED_ISSUE_COUNT)).intValue(),
             org, statusFromString((String)json.get(JSON_STATUS)));
    }
    
    public String getId() {
        return this._id;
    }

    public String getName() {
        return this._name;
    }

    public String getBundleIdForDisplay() {
        return this._bundleId;
    }

    /**
     * Ignores case, unlike equals: "Com.Example" and "com.example" match here but make two apps
     * unequal.
     */
    public boolean bundleIdEquals(String bundleId) {
        return _bundleId.equalsIgnoreCase(bundleId);
    }
    
    public String getPlatform() {
        return this._platform;
    }
    
    public String getIcon64URL() {
        return this._icon64Url;
    }
    
    public int getImpactedDeviceCount() {
        return this._impactedDeviceCount;
    }
    
    public int getUnresolvedIssueCount() {
        return this._unresolvedIssueCount;
    }
    
    public Organization getOrganization() {
        return this._org;
    }

    public Status getStatus() {
        return this._status;
    }
    
    @Override
    public int hashCode() {
        // Equal apps always share a bundle id, so this stays consistent with equals; apps in
        // different organizations with the same bundle id share a hash but are not equal.
        return this._bundleId.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || obj.getClass() != getClass())
            return false;

        App other = (App)obj;
        // Organization equality means same alias, API key and name.
        return this._org.equals(other._org) &&
               this._bundleId.equals(other._bundleId);
    }
    
    @Override
    public String toString() {
        // For example, bundle id "com.example.app" and name "Example" give
        // "com.example.app:Example".
        return this._bundleId + ":" + this._name;
    }

    /**
     * Performs a blocking network read on the calling thread.
     */
    public BufferedImage getIconImageOrNull() {
        // Stays null when the read fails, and ImageIO.read itself returns null when no installed
        // reader can decode the data.
        BufferedImage returnIconImage = null;

        String iconURL = getIcon64URL();
        try {
            // Relative icon paths are resolved against the base API URL; a missing one is left
            // null, which new URL rejects below.
            if (iconURL != null && !iconURL.startsWith("http")) {
                iconURL = DeveloperTools.getWebApi().getBaseApiUrl() + iconURL;
            }
            // MalformedURLException is an IOException, so a malformed or missing icon URL also
            // ends in the catch block below.
            returnIconImage = ImageIO.read(new URL(iconURL));
        }
        catch (IOException e) {
            DeveloperTools.logE("Could not get image from " + iconURL, e);
        }

        return returnIconImage;
    }
    
}
