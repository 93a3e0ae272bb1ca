/*
 * Represents an account that owns apps, with a name, alias and API key that must all be non-empty.
 * Those three fields together define equality and hashing, and the id and app count take no part
 * in either. The JSON constructor first delegates with a count of zero, then replaces it with the
 * sum of the per-entry counts in a nested object.
 */
package com.crashlytics.api;

import java.util.Collection;

import org.json.simple.JSONObject;

public class Organization
{
    private final String _id;
    private final String _alias;
    private final String _name;
    private final String _apiKey;
    private       int    _appCount;

    public Organization( final String id, final String alias, final String name, final String apiKey, final int appCount )
    {
        // A null argument throws NullPointerException from isEmpty rather than
        // IllegalArgumentException; the id is not checked.
        if ( alias.isEmpty() || name.isEmpty() || apiKey.isEmpty() )
        {
            throw new IllegalArgumentException( "Unexpected empty parameter: " + alias + ", " + name + ", " + apiKey );
        }
        _id = id;
        _alias = alias;
        _name = name;
        _apiKey = apiKey;
        _appCount = appCount;
    }

    public Organization( final JSONObject jsonObject )
    {
        this( (String) jsonObject.get( "id" ), (String) jsonObject.get( "alias" ), (String) jsonObject.get( "name" ),
                (String) jsonObject.get( "api_key" ), 0 );
        // Sums every value of the nested object, so {"android":3,"ios":2} gives 5 and an empty
        // object gives 0. A missing key throws when values() is called on null.
        final JSONObject appCountsObject = (JSONObject) jsonObject.get( "apps_counts" );
        int count = 0;
        for ( final Number countValue : (Collection<Number>) appCountsObject.values() )
        {
            count += countValue.intValue();
        }
        _appCount = count;
    }

    public String getAlias()
    {
        return _alias;
    }

    public String getName()
    {
        return _name;
    }

    public String getApiKey()
    {
        return _apiKey;
    }

    public int getAppCount()
    {
        return _appCount;
    }

    public String getId()
    {
        return _id;
    }

    @Override
    public int hashCode()
    {
        // Combines the same three fields that equals compares, so equal organizations always
        // produce equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( _alias == null ? 0 : _alias.hashCode() );
        result = prime * result + ( _apiKey == null ? 0 : _apiKey.hashCode() );
        result = prime * result + ( _name == null ? 0 : _name.hashCode() );
        return result;
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        final Organization other = (Organization) obj;

        return ( _alias.equals( other._alias ) && _apiKey.equals( other._apiKey ) && _name.equals( other._name ) );
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
