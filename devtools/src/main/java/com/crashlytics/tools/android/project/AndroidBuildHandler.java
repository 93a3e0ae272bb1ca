package com.crashlytics.tools.android.project;

import java.io.IOException;

/**
 * The steps a build runs on the project's build-id resource and the API server.
 */
public interface AndroidBuildHandler {
    /**
     * Writes a new build id into the resource file, creating the file when missing.
     */
    ResourceUpdateData updateBuildResources() throws IOException;

    void cleanBuildResources();

    void notifyBuildEvent();
}
