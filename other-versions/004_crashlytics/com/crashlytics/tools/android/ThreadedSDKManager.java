/*
 * Wraps another SDKManager and runs its copy and update calls on one dedicated worker thread, so
 * those calls execute one at a time in submission order even when several threads issue them. Each
 * call blocks its caller until the worker finishes. IOExceptions from the wrapped manager are
 * rethrown, while interruption and other failures are logged and reported as false.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadedSDKManager implements SDKManager {
	/**
	 * With a single worker, tasks queue behind one another, so a copy never overlaps an update.
	 */
	private final ScheduledExecutorService _sdkExecutor = Executors.newSingleThreadScheduledExecutor();

	private final SDKManager _manager;

	public ThreadedSDKManager(SDKManager manager) {
		this._manager = manager;
	}

	public boolean copyCachedSDK(final String apiKey, final PersistedSDK currentSDK) throws IOException {
		try {
			Future<Boolean> response = _sdkExecutor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return _manager.copyCachedSDK(apiKey, currentSDK);
				}
			});

			// Waits with no timeout, so a slow download holds the caller until it completes.
			return response.get();
		} catch (InterruptedException e) {
			// An interrupt while waiting is logged and the method returns false; the submitted
			// task may still run on the worker.
			DeveloperTools.logE("Crashlytics was interrupted during its update of the SDK for api key " + apiKey, e);
		} catch (ExecutionException e) {
			// The wrapped manager's IOException is the caller's, as this method declares.
			if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
			DeveloperTools.logE("Crashlytics execution failed during its update of the SDK for api key " + apiKey, e);
		}

		return false;
	}

	public boolean updateCachedSDK(final WebApi api, final String apiKey) throws IOException {
		try {
			Future<Boolean> response = _sdkExecutor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return _manager.updateCachedSDK(api, apiKey);
				}
			});

			return response.get();
		} catch (InterruptedException e) {
			DeveloperTools.logE("Crashlytics was interrupted during its update of the SDK for api key " + apiKey, e);
		} catch (ExecutionException e) {
			// The wrapped manager's IOException is the caller's, as this method declares.
			if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
			DeveloperTools.logE("Crashlytics execution failed during its update of the SDK for api key " + apiKey, e);
		}

		return false;
	}

	/**
	 * Stops the executor's thread, which would otherwise outlive the manager and keep the JVM up.
	 */
	public void dispose() {
		// Tasks already queued still run. Later copy or update calls make the executor throw
		// RejectedExecutionException, which these methods do not catch.
		_sdkExecutor.shutdown();
	}
}
