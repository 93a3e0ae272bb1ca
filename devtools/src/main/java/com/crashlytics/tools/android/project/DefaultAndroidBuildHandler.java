/*
 * Runs the build steps for one project. Resource work goes through an XmlBuildIdManager built on
 * each call for the project's resource file. The build notice goes to WebApi with values read from
 * the project and its manifest.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;

import java.io.IOException;

public class DefaultAndroidBuildHandler implements AndroidBuildHandler {
    private final WebApi _webApi;
    private final AndroidProject _project;

    public DefaultAndroidBuildHandler(WebApi webApi, AndroidProject project) {
        _webApi = webApi;
        _project = project;
    }

    @Override
    public ResourceUpdateData updateBuildResources() throws IOException {
        ResourceManager manager = XmlBuildIdManager.createManager(_project.getResourceFile());
        // A missing file is created empty first, so updateBuildId has a file to write the new id
        // into.
        if (!manager.fileExists()) {
            manager.createEmptyResourceFile();
        }
        return new ResourceUpdateData(manager.updateBuildId());
    }

    @Override
    public void cleanBuildResources() {
        XmlBuildIdManager.createManager(_project.getResourceFile()).removeBuildResource();
    }

    /**
     * The versions are the manifest's; a missing version code is sent as null.
     */
    @Override
    public void notifyBuildEvent() {
        ManifestData manifestData = _project.getManifestData();
        // The null check before toString lets a manifest without a version code send null rather
        // than throw.
        Integer versionCode = manifestData.getVersionCodeOrNull();
        _webApi.asyncNotifyBuildEvent(_project.getApiKey(), _project.getBuildSecret(),
                _project.getPackageName(), manifestData.getVersionName(),
                versionCode == null ? null : versionCode.toString());
    }
}
