/*
 * Represents one reported issue of an App, built from a JSON object or from explicit values. The
 * JSON constructor narrows the Long counts to int and maps the numeric event type onto EventType.
 * The main constructor also derives a short subtitle from the last two dot-separated segments of
 * the subtitle. The impact level, subtitle, count and impacted-device count can be changed later
 * through setters. getVersion pulls a build number out of the build string.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Issue {

    public static String JSON_ISSUE_DISPLAY_ID = "display_id";
    public static String JSON_ISSUE_IMPACT_LEVEL = "impact_level";
    public static String JSON_ISSUE_TITLE = "title";
    public static String JSON_ISSUE_SUBTITLE = "subtitle";
    public static String JSON_ISSUE_CRASH_COUNT = "crashes_count";
    public static String JSON_ISSUE_IMPACTED_DEVICES_COUNT = "impacted_devices_count";
    public static String JSON_ISSUE_BUILD = "build";
    public static String JSON_ISSUE_URL = "url";
    public static String JSON_EVENT_TYPE = "event_type";
    
    private static final Long CRASH_EVENT = 1L;
    private static final Long NONFATAL_EVENT = 2L;
    /**
     * parseEventType maps 1 to CRASH and 2 to NONFATAL. Any other code, or a missing one, gives a
     * null event type rather than an exception.
     */
    public enum EventType {CRASH, NONFATAL; 
        private static EventType parseEventType(Long type) {
            EventType returnType = null;
            if (Issue.CRASH_EVENT == type) {
                returnType = EventType.CRASH;
            }
            else if (Issue.NONFATAL_EVENT == type){
                returnType = EventType.NONFATAL;
            }
            return returnType;
        }
    };
    
    private final App _application;
    private final String _title;
    private final int _displayId;
    private final String _build;
    private final String _url;
    private EventType _eventType;
    private int _impactLevel;
    private String _subtitle;
    private String _shortSubTitle;
    private int _count;
    private int _impactedDeviceCount;

    public Issue(App app, int impactLevel, String title, String subtitle, int count, 
    		int impactedDeviceCount, int displayId, String build, String url, EventType eventType) {
    	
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
        
        // short subtitle: the text after the second-to-last '.'
        
        String slice = subtitle.substring(0, Math.max(0, subtitle.lastIndexOf('.')));
        int slicePos = slice.lastIndexOf('.') + 1;
        
        _shortSubTitle = _subtitle.substring (slicePos);
   }

    /**
     * Each count key must be present, because casting a missing value and calling intValue throws
     * NullPointerException. The event type may be absent and is passed on as null.
     */
    public Issue(JSONObject json, App app) {
        this(
            app,
            ((Long) json.get(JSON_ISSUE_IMPACT_LEVEL)).intValue(),
            (String) json.get(JSON_ISSUE_TITLE),
            (String) json.get(JSON_ISSUE_SUBTITLE),
            ((Long) json.get(JSON_ISSUE_CRASH_COUNT)).intValue(),
            ((Long) json.get(JSON_ISSUE_IMPACTED_DEVICES_COUNT)).intValue(),
            ((Long) json.get(JSON_ISSUE_DISPLAY_ID)).intValue(),
            (String) json.get(JSON_ISSUE_BUILD),
            (String) json.get(JSON_ISSUE_URL),
            EventType.parseEventType((Long) json.get(JSON_EVENT_TYPE)));
    }

    public App getApplication() {
        return _application;
    }

    public int getImpactLevel() {
        return _impactLevel;
    }
    
    /**
     * Only the impact level and the values with setters below can change. The app, title, display
     * ID, build and URL are final.
     */
    public void setImpactLevel(int _impactLevel) {
        this._impactLevel = _impactLevel;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }
    
    public String getShortSubtitle() {
    	return _shortSubTitle;
    }
    
    public void setSubtitle(String subtitle) {
    	this._subtitle = subtitle;
    }

    public int getCount() {
        return _count;
    }
    
    public void setCount(int count) {
    	this._count = count;
    }

    public int getImpactedDeviceCount() {
        return _impactedDeviceCount;
    }
    
    public void setImpactedDeviceCount(int impactedDeviceCount) {
        this._impactedDeviceCount = impactedDeviceCount;
    }

    public int getDisplayId() {
        return _displayId;
    }

    public String getBuild() {
        return _build;
    }
    
    /**
     * Takes the digits between the last '(' and the last ')' of the build string, so "2.1 (57)"
     * gives 57. A build string without '(' gives 0. Text inside the parentheses that is not an
     * integer makes parseInt throw NumberFormatException.
     */
    public int getVersion() {
    	String version = "0";
    	if (_build.lastIndexOf('(') > -1)
    		version = _build.substring(_build.lastIndexOf('(') + 1, _build.lastIndexOf(')'));
    	return Integer.parseInt(version);
    }

    public String getUrl() {
        return _url;
    }
    
    public EventType getEventType() {
        return _eventType;
    }
}
