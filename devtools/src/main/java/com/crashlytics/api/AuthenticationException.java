/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.crashlytics.api;

@SuppressWarnings( "serial" )
public class AuthenticationException extends Exception
{
    public AuthenticationException()
    {
        super();
    }

    public AuthenticationException( final String whatFailed )
    {
        super( whatFailed );
    }
}
