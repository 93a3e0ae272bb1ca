package com.crashlytics.tools.bootstrap;

/**
 * A newer version of the plug-in, ready to be installed.
 */
public interface Update
{
    String getUpdateVersion();
}
