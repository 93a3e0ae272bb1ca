/*
 * Contract for managing a per-API-key SDK cache: refresh it through a WebApi, copy it over a
 * project's SDK, check availability, register listeners and release resources.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;

import java.io.IOException;

public interface SDKManager {
	boolean copyCachedSDK(final String apiKey, PersistedSDK currentSDK) throws IOException;

	boolean updateCachedSDK(final WebApi api, final String apiKey) throws IOException;

	boolean isSdkAvailable(String apiKey);

	void dispose();

	void addSDKManagerListener(SDKManagerListener listener);

	void removeSDKManagerListener(SDKManagerListener listener);
}
