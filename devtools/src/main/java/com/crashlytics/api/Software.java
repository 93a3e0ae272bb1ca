/*
 * Holds one software-release record: its name, bundle identifier, platform, latest version,
 * download URL and release notes. createFromJSON reads the first four fields from the top level of
 * a JSON object and the last two from its nested "latest" object, then passes all six to the
 * constructor. The result is immutable and exposed only through getters.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Software {
	public static final String JSON_NAME = "name";
	public static final String JSON_BUNDLE_ID = "bundle_identifier";
	public static final String JSON_PLATFORM = "platform";
	public static final String JSON_LATEST = "latest";
	public static final String JSON_LATEST_VERSION = "latest_version";
	public static final String JSON_DOWNLOAD_URL = "download_url";
	public static final String JSON_RELEASE_NOTES = "release_notes";
	private final String _name;
	private final String _bundleId;
	private final String _platform;
	private final String _latestVersion;
	private final String _downloadUrl;
	private final String _releaseNotes;

	/**
	 * Reads the top-level keys with unchecked String casts. A missing "latest" object makes latest
	 * null, so the next line throws NullPointerException. A missing string key just yields a null
	 * field.
	 */
	public static Software createFromJSON(JSONObject json) {
		String name = (String) json.get(JSON_NAME);
		String bundleId = (String) json.get(JSON_BUNDLE_ID);
		String platform = (String) json.get(JSON_PLATFORM);
		String latestVersion = (String) json.get(JSON_LATEST_VERSION);
		JSONObject latest = (JSONObject) json.get(JSON_LATEST);
		String downloadUrl = (String) latest.get(JSON_DOWNLOAD_URL);
		String releaseNotes = (String) latest.get(JSON_RELEASE_NOTES);
		return new Software(name, bundleId, platform, latestVersion, downloadUrl, releaseNotes);
	}

	public Software(String name, String bundleId, String platform, String latestVersion, String downloadUrl, String releaseNotes) {
		_name = name;
		_bundleId = bundleId;
		_platform = platform;
		_latestVersion = latestVersion;
		_downloadUrl = downloadUrl;
		_releaseNotes = releaseNotes;
	}

	public String getName() {return _name;}

	public String getBundleId() {return _bundleId;}

	public String getPlatform() {return _platform;}

	public String getLatestVersion() {return _latestVersion;}

	public String getDownloadUrl() {return _downloadUrl;}

	public String getReleaseNotes() {return _releaseNotes;}

	/**
	 * Formats as name, then bundle ID and latest version in parentheses. For example, name "Kit",
	 * bundle "com.a.kit" and version "1.2" give "Kit (com.a.kit 1.2)".
	 */
	@Override
	public String toString() {return _name + " ("+_bundleId+" " + _latestVersion+")";}
}
