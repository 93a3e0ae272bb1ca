/*
 * Keeps SDK jars on disk under sdksDir: a default copy in sdksDir/default, seeded from a bundled
 * SDK, and per-API-key copies in sdksDir/<apiKey>. updateCachedSDK asks the WebApi for an SDK
 * relative to the key's cached version and downloads it into that key's directory. copyCachedSDK
 * then takes the key's jar, or the default when the key has none, and copies it over a project's
 * SDK when its version ranks higher. Version ordering comes from
 * JarUtils.VERSION_STRING_COMPARATOR.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.JarUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;

public class DefaultSDKManager implements SDKManager {

	private static final Comparator<String> VERSION_STRING_COMPARATOR = JarUtils.VERSION_STRING_COMPARATOR;

	private final File _sdksDir;
	private final SDK _defaultSDK;

	// Create a DefaultSDKManager whose default SDK is kept in the "default" subdirectory of sdksDir.
	public static DefaultSDKManager create(File sdksDir, SDK bundledSdk) {
		File resourcesDir = new File(sdksDir, "default");
		resourcesDir.mkdirs();

		PersistedSDK defaultSDK = new FileBasedSDK(new File(resourcesDir, "crashlytics.jar"));

		return new DefaultSDKManager(sdksDir, defaultSDK, bundledSdk);
	}

	public DefaultSDKManager(File sdksDir, PersistedSDK defaultSDK, SDK bundledSdk) {
		_sdksDir = sdksDir;
		_defaultSDK = defaultSDK;

		// Runs at construction, so the default copy is already refreshed from the bundled SDK
		// before any lookup falls back to it.
		if (isNotPresentOrOutdated(bundledSdk)) {
			defaultSDK.replaceWith(bundledSdk);
		}
	}

	/**
	 * True when the default copy is missing or reports no version, whatever sdk holds. Otherwise
	 * it is true only when sdk has a version that the comparator ranks above the default's. A
	 * bundled SDK with a null version never replaces an existing versioned default.
	 */
	private boolean isNotPresentOrOutdated(SDK sdk) {
		boolean out = false;
		if (!_defaultSDK.exists() || (_defaultSDK.getVersion() == null)) {
			out = true;
		} else {
			String defaultVersionString = _defaultSDK.getVersion();
			String bundledVersionString = sdk.getVersion();

			if (bundledVersionString == null) {
				out = false;
			} else {
				out = (VERSION_STRING_COMPARATOR.compare(bundledVersionString, defaultVersionString) > 0);
			}
		}

		return out;
	}


	@Override
	public boolean copyCachedSDK(String apiKey, PersistedSDK currentSDK) throws IOException {
		String currentSdkVersion = currentSDK.getVersion();

		SDK cachedSdk = getCachedSdk(apiKey);
		String cachedSdkVersion = cachedSdk.getVersion();

		// A current SDK with no version is always overwritten. Otherwise it is replaced only when
		// the cached version ranks strictly higher, so equal versions return false and copy
		// nothing.
		if (currentSdkVersion == null || VERSION_STRING_COMPARATOR.compare(cachedSdkVersion, currentSdkVersion) > 0) {
			DeveloperTools.logD("Updating " + currentSDK + " (" + currentSdkVersion + " -> "
					+ cachedSdkVersion + ")");

			currentSDK.replaceWith(cachedSdk);

			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean updateCachedSDK(WebApi api, String apiKey) throws IOException {
		// Falls back to the default SDK's version when this key has no downloaded jar yet.
		String currentSdkVersion = getCachedSdk(apiKey).getVersion();

		if (currentSdkVersion == null) {
			currentSdkVersion = "0.0.0";
			DeveloperTools.logD("Unable to parse current SDK version, defaulting to " + currentSdkVersion);
		}

		Software androidSDK = api.getAndroidSDK(apiKey, currentSdkVersion);
		if (androidSDK == null) {
			return false;
		} else {
			// Same directory and file name that getCachedSdk reads, so after a successful download
			// the next lookup for this key returns the new jar.
			File crashlyticsDir = new File(_sdksDir, apiKey);
			crashlyticsDir.mkdirs();

			return api.downloadFile(new URL(androidSDK.getDownloadUrl()), new File(crashlyticsDir, "crashlytics.jar"));
		}
	}


	private SDK getCachedSdk(String apiKey) {
		File crashlyticsDir = new File(_sdksDir, apiKey);
		File sdkFile = new File(crashlyticsDir, DeveloperTools.CRASHLYTICS_JAR);

		if (sdkFile.exists()) {
			return new FileBasedSDK(sdkFile);
		} else {
			return _defaultSDK;
		}
	}
}
