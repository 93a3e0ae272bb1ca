/*
 * Holds one issue reported for an App, built either from explicit values or from a JSON object
 * whose numeric fields arrive as Long and are narrowed to int. At construction it derives a
 * shortened subtitle and maps the numeric event type onto EventType. Impact level, subtitle and
 * the two counts can change later through setters, while title, display id, build and url stay
 * fixed.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Issue
{
    private static final Long    CRASH_EVENT    = 1l;
    private static final Long    NONFATAL_EVENT = 2l;

    /**
     * Type of event affected by this issue.
     */
    public enum EventType
    {
        CRASH, NONFATAL;

        /**
         * Compares the boxed value against the two constants. Any other value, including null from
         * a missing key, leaves the result null, so getEventType can return null.
         */
        private static EventType parseEventType( final Long eventType )
        {
            EventType result = null;
            if ( CRASH_EVENT == eventType )
            {
                result = CRASH;
            }
            else if ( NONFATAL_EVENT == eventType )
            {
                result = NONFATAL;
            }
            return result;
        }
    }

    public static String JSON_ISSUE_DISPLAY_ID             = "display_id";
    public static String JSON_ISSUE_IMPACT_LEVEL           = "impact_level";
    public static String JSON_ISSUE_TITLE                  = "title";
    public static String JSON_ISSUE_SUBTITLE               = "subtitle";
    public static String JSON_ISSUE_CRASH_COUNT            = "crashes_count";
    public static String JSON_ISSUE_IMPACTED_DEVICES_COUNT = "impacted_devices_count";
    public static String JSON_ISSUE_BUILD                  = "build";
    public static String JSON_ISSUE_URL                    = "url";
    public static String JSON_EVENT_TYPE                   = "event_type";

    private final App          _application;
    private int                _impactLevel;
    private final String       _title;
    private String             _subtitle;
    private String             _shortSubTitle;
    private int                _count;
    private int                _impactedDeviceCount;
    private final int          _displayId;
    private final String       _build;
    private final String       _url;
    
    private EventType          _eventType;

    public Issue( final App app, final int impactLevel, final String title, final String subtitle, final int count,
            final int impactedDeviceCount, final int displayId, final String build, final String url,
            final EventType eventType )
    {
        _application = app;
        _impactLevel = impactLevel;
        _title = title;
        _subtitle = subtitle;
        _count = count;
        _impactedDeviceCount = impactedDeviceCount;
        _displayId = displayId;
        _build = build;
        _url = url;
        _eventType = eventType;
        // Keeps the text after the second-to-last dot. For "com.example.Foo.bar" the last dot is
        // at 15, the prefix "com.example.Foo" has its last dot at 11, and the result starts at 12:
        // "Foo.bar". With zero or one dot the inner search yields -1, so the whole string is kept.
        // A null subtitle throws here.
        _shortSubTitle = _subtitle.substring( subtitle.substring( 0, Math.max( 0, subtitle.lastIndexOf( '.' ) ) )
                .lastIndexOf( '.' ) + 1 );
    }

    /**
     * Every numeric key except event_type must be present, or unboxing the Long throws.
     */
    public Issue( final JSONObject issueObject, final App application )
    {
        this( application, //
                ( (Long) issueObject.get( JSON_ISSUE_IMPACT_LEVEL ) ).intValue(), //
                (String) issueObject.get( JSON_ISSUE_TITLE ), //
                (String) issueObject.get( JSON_ISSUE_SUBTITLE ), //
                ( (Long) issueObject.get( JSON_ISSUE_CRASH_COUNT ) ).intValue(), //
                ( (Long) issueObject.get( JSON_ISSUE_IMPACTED_DEVICES_COUNT ) ).intValue(), //
                ( (Long) issueObject.get( JSON_ISSUE_DISPLAY_ID ) ).intValue(), //
                (String) issueObject.get( JSON_ISSUE_BUILD ), //
                (String) issueObject.get( JSON_ISSUE_URL ), //
                EventType.parseEventType( (Long) issueObject.get( JSON_EVENT_TYPE ) ) );
    }

    public App getApplication()
    {
        return _application;
    }

    public int getImpactLevel()
    {
        return _impactLevel;
    }

    public void setImpactLevel( final int impactLevel )
    {
        _impactLevel = impactLevel;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getSubtitle()
    {
        return _subtitle;
    }
    
    public String getShortSubtitle()
    {
        return _shortSubTitle;
    }

    /**
     * Only the full subtitle changes; the short subtitle computed in the constructor keeps its
     * original value.
     */
    public void setSubtitle( final String subtitle )
    {
        _subtitle = subtitle;
    }

    public int getCount()
    {
        return _count;
    }

    public void setCount( final int count )
    {
        _count = count;
    }

    public int getImpactedDeviceCount()
    {
        return _impactedDeviceCount;
    }

    public void setImpactedDeviceCount( final int impactedDeviceCount )
    {
        _impactedDeviceCount = impactedDeviceCount;
    }

    public int getDisplayId()
    {
        return _displayId;
    }

    public String getBuild()
    {
        return _build;
    }

    /**
     * Reads the number between the last '(' and the last ')'. For "1.2 (45)" these sit at 4 and 7,
     * so substring(5, 7) gives 45. A build without '(' gives 0, and non-digit text between the
     * brackets throws NumberFormatException.
     */
    public int getVersion()
    {
        if ( _build.lastIndexOf( '(' ) > -1 )
        {
            return ( Integer.parseInt( _build.substring( ( _build.lastIndexOf( '(' ) + 1 ), _build.lastIndexOf( ')' ) ) ) );
        }
        return 0;
    }

    public String getUrl()
    {
        return _url;
    }
    
    public EventType getEventType()
    {
        return _eventType;
    }
}
