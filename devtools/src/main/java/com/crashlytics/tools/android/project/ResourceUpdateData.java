/*
 * Holds the build id that a build-resource update produced and returns it unchanged to the caller.
 */
package com.crashlytics.tools.android.project;

import java.util.UUID;

/**
 * What updating the build resources gave.
 */
public class ResourceUpdateData {
    private final UUID _buildId;

    public ResourceUpdateData(UUID buildId) {
        _buildId = buildId;
    }

    public UUID getBuildId() {
        return _buildId;
    }
}
