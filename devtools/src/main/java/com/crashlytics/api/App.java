/*
 * Models one application record read from a JSON object, tying it to its owning Organization and
 * to a Status parsed from text. Identity rests on the bundle id alone: the constructor rejects a
 * null or empty one, and equals, hashCode and toString build on it. Icon loading has two tiers.
 * getIconImageOrNull fetches on every call, while the synchronized cached getters keep the first
 * non-null result in _cachedIcon and reuse it, optionally scaled to a square.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;

public class App
{

    public static enum Status
    {
        ACTIVATED, CONFIGURED, NEW, DELETED, UNKNOWN;
    }

    /**
     * Matching ignores case because the string is upper-cased before valueOf, so "activated" gives
     * ACTIVATED. An unrecognized string, or a null one whose toUpperCase throws, is logged and
     * maps to UNKNOWN instead of failing construction.
     */
    private static Status statusFromString( final String statusString )
    {
        try
        {
            return Status.valueOf( statusString.toUpperCase() );
        }
        catch ( final Exception e )
        {
            DeveloperTools.logE( "Unknown status string: " + statusString, e );
            return Status.UNKNOWN;
        }
    }

    private static final String JSON_ID                    = "id";
    private static final String JSON_NAME                  = "name";
    private static final String JSON_BUNDLE_ID             = "bundle_identifier";
    private static final String JSON_PLATFORM              = "platform";
    private static final String JSON_STATUS                = "status";
    private static final String JSON_IMPACTED_DEVICE_COUNT = "impacted_devices_count";
    private static final String JSON_UNRESOLVED_ISSUE_COUNT = "unresolved_issues_count";
    private static final String JSON_ICON64_URL            = "icon64_url";

    private final String        _id;
    private final String        _name;
    private final String        _bundleId;
    private final String        _platform;
    private final String        _icon64_url;
    private final int           _impactedDeviceCount;
    private final int           _unresolvedIssueCount;
    private final Organization  _org;
    private final Status        _status;

    public App( final String id, final String name, final String bundleId, final String platform,
            final String icon64_url, final int impactedDeviceCount, final int unresolvedIssueCount,
            final Organization org, final Status status )
    {
        // This check runs before any field is set because equality and hashing depend on the
        // bundle id, and hashCode would throw on null.
        if ( bundleId == null || bundleId.isEmpty() )
        {
            throw new IllegalArgumentException( "Invalid bundleId: " + bundleId );
        }
        _id = id;
        _name = name;
        _bundleId = bundleId;
        _platform = platform;
        _icon64_url = icon64_url;
        _org = org;
        _status = status;
        _impactedDeviceCount = impactedDeviceCount;
        _unresolvedIssueCount = unresolvedIssueCount;
    }

    /**
     * Both count keys must be present as Long values, or the cast or intValue throws. Values
     * outside int range wrap through intValue. The status key may be missing, since
     * statusFromString turns null into UNKNOWN.
     */
    public App( final JSONObject appObject, final Organization org )
    {
        this( (String) appObject.get( JSON_ID ), //
                (String) appObject.get( JSON_NAME ), //
                (String) appObject.get( JSON_BUNDLE_ID ), //
                (String) appObject.get( JSON_PLATFORM ), //
                (String) appObject.get( JSON_ICON64_URL ), //
                ( (Long) appObject.get( JSON_IMPACTED_DEVICE_COUNT ) ).intValue(), //
                ( (Long) appObject.get( JSON_UNRESOLVED_ISSUE_COUNT ) ).intValue(), //
                org, //
                statusFromString( (String) appObject.get( JSON_STATUS ) ) );
    }

    public String getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public String getBundleIdForDisplay()
    {
        return _bundleId;
    }

    /**
     * This comparison ignores case, unlike equals, so two apps whose bundle ids differ only in
     * case match here but are not equal.
     */
    public boolean bundleIdEquals( final String testBundleId )
    {
        return _bundleId.equalsIgnoreCase( testBundleId );
    }

    public String getPlatform()
    {
        return _platform;
    }

    public String getIcon64URL()
    {
        return _icon64_url;
    }

    public int getImpactedDeviceCount()
    {
        return _impactedDeviceCount;
    }

    public int getUnresolvedIssueCount()
    {
        return _unresolvedIssueCount;
    }

    public Organization getOrganization()
    {
        return _org;
    }

    public Status getStatus()
    {
        return _status;
    }

    @Override
    public int hashCode()
    {
        // The result agrees with equals, which compares only the bundle id, so name, counts and
        // status never affect identity.
        return _bundleId.hashCode();
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        return _bundleId.equals( ( (App) obj )._bundleId );
    }

    @Override
    public String toString()
    {
        return _bundleId + ":" + _name;
    }

    /**
     * Package-visible and guarded by the instance lock through the synchronized getters; it stays
     * null until a fetch succeeds.
     */
    Image  _cachedIcon = null;

    /**
     * Fetches over the network on every call. A relative icon path is joined to the web API base
     * URL, and the "http" test also accepts "https". Read errors, and a missing icon URL, which new
     * URL rejects, are logged and give null.
     */
    public BufferedImage getIconImageOrNull()
    {
        BufferedImage image = null;
        String url = getIcon64URL();
        try
        {
            // Any URL starting with "http" is used as given; anything else is treated as a path
            // under the web API base URL.
            if ( url != null && !url.startsWith( "http" ) )
            {
                url = DeveloperTools.getWebApi().getBaseApiUrl() + url;
            }
            image = ImageIO.read( new URL( url ) );
        }
        catch ( final IOException ioe )
        {
            DeveloperTools.logE( "Could not get image from " + url, ioe );
        }
        return image;
    }

    /**
     * Scales to size by size pixels using the given java.awt.Image scaling hints. A new scaled
     * instance is built on every call, and the cache keeps the unscaled image. Returns null when
     * no icon could be loaded.
     */
    public synchronized Image getCachedIconImageOrNull( final int size, final int hints )
    {
        if ( getCachedIconImageOrNull() == null )
        {
            return null;
        }
        return _cachedIcon.getScaledInstance( size, // Use the same size for x and y
                size, //
                hints //
        );
    }

    /**
     * Fills the cache lazily. A failed fetch leaves it null, so each later call retries the
     * network fetch until one succeeds.
     */
    public synchronized Image getCachedIconImageOrNull()
    {
        if ( _cachedIcon == null )
        {
            _cachedIcon = getIconImageOrNull();
        }
        return _cachedIcon;
    }
}
