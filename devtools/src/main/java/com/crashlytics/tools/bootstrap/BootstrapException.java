/*
 * Checked exception that the bootstrapper throws when loading, unloading or updating its bundles
 * fails.
 */
package com.crashlytics.tools.bootstrap;

public class BootstrapException extends Exception
{
    public BootstrapException(String message)
    {
        super(message);
    }

    public BootstrapException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
