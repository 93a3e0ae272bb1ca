/*
 * Represents one app in an Organization, built either from a parsed JSON object or from explicit
 * values. Equality, hashing and toString all rest on the bundle ID, so the constructor refuses a
 * null or empty one. A status string from JSON is mapped onto the Status enum, and unknown text
 * falls back to UNKNOWN. The icon is loaded from its URL, with a relative path resolved against
 * the web API's base URL. It is then cached under the object's lock, and the scaled variant builds
 * on that cached image.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;

public class App {
	private static final String JSON_NAME = "name";
	private static final String JSON_BUNDLE_ID = "bundle_identifier";
	private static final String JSON_PLATFORM = "platform";
	private static final Object JSON_ID;
	static {
		JSON_ID = "id";
	}
	private final String _id;
	private final String _name;
	private final String _bundleId;
	private final String _platform;
	private final String _icon64_url;
	private final int _impactedDeviceCount;
	private final int _unresolvedIssueCount;
	private final Organization _org;
	/**
	 * statusFromString matches these names ignoring case, and uses UNKNOWN for anything that does
	 * not match.
	 */
	public static enum Status {
		ACTIVATED, CONFIGURED, NEW, DELETED, UNKNOWN
	}
	private static final String JSON_STATUS = "status";
        private final Status _status;
        
        private static final String JSON_IMPACTED_DEVICE_COUNT = "impacted_devices_count";
        private static final String JSON_UNRESOLVED_ISSUE_COUNT = "unresolved_issues_count";
        
        private static final String JSON_ICON64_URL = "icon64_url";

	/**
	 * Upper-cases the text before the enum lookup, so "configured" yields CONFIGURED. A null
	 * string throws on toUpperCase and an unmatched one throws in valueOf. Both are caught and
	 * logged, and UNKNOWN is returned.
	 */
	private static Status statusFromString(String statusStr) {
		try {
			return Status.valueOf(statusStr.toUpperCase());
		} catch(Exception e){
			DeveloperTools.logE("Unknown status string: "+statusStr, e);
			return Status.UNKNOWN;
		}
	}

	public App(String id, String name, String bundleId, String platform, String icon64_url, int impactedDeviceCount, int unresolvedIssueCount, Organization org, Status status) {
            // This check comes before any assignment because hashCode, equals, toString and
            // bundleIdEquals dereference _bundleId without a null check.
            if (bundleId == null || bundleId.isEmpty()) {
                    throw new IllegalArgumentException("Invalid bundleId: " + bundleId);
            }
            _id = id;
            _name = name;
            _bundleId = bundleId;
            _platform = platform;
            _icon64_url = icon64_url;
            _org = org;
            _status = status;
            _impactedDeviceCount = impactedDeviceCount;
            _unresolvedIssueCount = unresolvedIssueCount;
	}

	/**
	 * The counts arrive as Long, which is how the JSON parser stores whole numbers, and are
	 * narrowed to int. A missing count key throws NullPointerException on unboxing. A missing
	 * status is mapped to UNKNOWN instead.
	 */
	public App(JSONObject json, Organization org) {
		this(
                        (String)json.get(JSON_ID),
                        (String)json.get(JSON_NAME),
                        (String)json.get(JSON_BUNDLE_ID),
                        (String)json.get(JSON_PLATFORM),
                        (String)json.get(JSON_ICON64_URL),
                        ((Long)json.get(JSON_IMPACTED_DEVICE_COUNT)).intValue(),
                        ((Long)json.get(JSON_UNRESOLVED_ISSUE_COUNT)).intValue(),
                        org,
                        statusFromString((String) json.get(JSON_STATUS)));
	}
        
	public String getId() {return _id;}
	public String getName() {return _name;}
	public String getBundleIdForDisplay() {return _bundleId;}
	/**
	 * Compares ignoring case, so "Com.Foo" matches "com.foo". Note that equals below compares
	 * exactly.
	 */
	public boolean bundleIdEquals(String bundleId) {return _bundleId.equalsIgnoreCase(bundleId);}
        
        public String getPlatform() {
            return _platform;
        }
        
        public String getIcon64URL() {
            return _icon64_url;
        }
        
        public int getImpactedDeviceCount() { return _impactedDeviceCount; }
        public int getUnresolvedIssueCount() { return _unresolvedIssueCount; }
	public Organization getOrganization() {return _org;}
	public Status getStatus() {return _status;}

	@Override
	public int hashCode() {return _bundleId.hashCode();}

	@Override
	public boolean equals(Object obj) {
            if (this == obj) {
                    return true;
            }
            // Compares exact classes rather than using instanceof, so a subclass instance is never
            // equal to a plain App.
            if ((obj == null) || (obj.getClass() != this.getClass())) {
                    return false;
            }
            // object must be App at this point
            App test = (App) obj;
            return _bundleId.equals(test._bundleId);
	}
	
	@Override
	public String toString() {return _bundleId +":"+_name;}
        
        /**
         * Makes a fresh network read on every call. A path such as "/icons/a.png" that does not
         * start with "http" gets the base API URL prepended. Any IOException, including a
         * malformed or null URL, is logged and yields null.
         */
        public BufferedImage getIconImageOrNull() {
            BufferedImage returnIconImage = null;
            String iconURL = getIcon64URL();
            try {
                // A missing icon URL is left null, which new URL rejects with an IOException.
                if (iconURL != null && !iconURL.startsWith("http"))
                    iconURL = DeveloperTools.getWebApi().getBaseApiUrl()+iconURL;
                returnIconImage = ImageIO.read(new URL(iconURL));
            }
            catch (IOException e) {
                DeveloperTools.logE("Could not get image from " + iconURL, e);
            }
            return returnIconImage;
        }
        
        /**
         * Stays null until a load succeeds. It is read and written only inside the synchronized
         * methods below.
         */
        Image _cachedIcon = null;
        
        /**
         * Goes through the unsized getter first so that the image is loaded and cached. The lock
         * is reentrant, so the nested synchronized call does not block. The scale argument is
         * passed as the hints flag of getScaledInstance, which returns a new square image of size
         * by size on each call.
         */
        public synchronized Image getCachedIconImageOrNull(int size, int scale) {
            if (getCachedIconImageOrNull() == null)
                return null;
            return _cachedIcon.getScaledInstance(size, size, scale);
        } 
        
        /**
         * A failed load leaves the cache null, so the next call tries the network again rather
         * than remembering the failure.
         */
        public synchronized Image getCachedIconImageOrNull() {
            if (_cachedIcon == null) {
                _cachedIcon = getIconImageOrNull();
            }
            return _cachedIcon;
        }

}
