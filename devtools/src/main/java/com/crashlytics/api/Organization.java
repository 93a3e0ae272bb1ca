/*
 * Holds one organization's identity, keys, app total and enrollment flags, built either from
 * explicit values or from a JSON object. The JSON constructor reads each field by a WebApi key,
 * sums the per-app counts into one total and converts the enrollment object with
 * EnrollmentsJsonTransform, then hands everything to the main constructor. The main constructor
 * rejects an empty alias, name or API key. Equality and hashing use only alias, API key and name,
 * so organizations that differ in id, count, build secret or enrollments still compare equal.
 */
package com.crashlytics.api;

import com.crashlytics.EnrollmentsJsonTransform;

import java.util.Collections;
import java.util.Map;

import org.json.simple.JSONObject;

public class Organization {
	
	public static final String ENROLLMENT_BETA_DISTRIBUTION = "beta_distribution";

	private final String _id;
	private final String _alias;
	private final String _name;
	private final String _apiKey;
	private final int _appCount;
	private final String _buildSecret;
	private final Map<String, Object> _enrollments;

    public Organization(String id, String alias, String name, String apiKey,
                        int appCount, String buildSecret, Map<String, Object> enrollments) {
        // A null alias, name or API key throws NullPointerException here rather than
        // IllegalArgumentException; id and build secret are not checked at all.
        if (alias.isEmpty() || name.isEmpty() || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Unexpected empty parameter: " +
                alias + ", " + name + ", " + apiKey);
        }

        _id = id;
        _alias = alias;
        _name = name;
        _apiKey = apiKey;
        _appCount = appCount;
        _buildSecret = buildSecret;
        _enrollments = enrollments;
    }

	
	@SuppressWarnings("unchecked")
	public Organization(JSONObject json) {
	    this((String)json.get(WebApi.JSON_ORG_ID),
	         (String)json.get(WebApi.JSON_ORG_ALIAS),
	         (String)json.get(WebApi.JSON_ORG_NAME),
	         (String)json.get(WebApi.JSON_ORG_API_KEY),
	         calculateOrgAppCounts(
	         		(JSONObject)json.get(WebApi.JSON_ORG_APPS_COUNTS)),
	         (String)json.get(WebApi.JSON_ORG_BUILD_SECRET),
			 new EnrollmentsJsonTransform().createEnrollmentsFrom(
			 		(JSONObject)json.get(WebApi.JSON_ORG_ENROLLMENTS)) );
	}
	
	/**
	 * Adds up every value of the object whatever its key, so values 3 and 2 give 5; each value
	 * must be a Number or a ClassCastException follows, and an empty object gives 0.
	 */
	private static int calculateOrgAppCounts(JSONObject appCountsJson) {
		int count = 0;

		for (Object obj : appCountsJson.values()) {
			count += ((Number)obj).intValue();
		}

		return count;
	}

	public String getAlias() {
		return this._alias;
	}
	
	public String getName() {
		return this._name;
	}
	
	public String getApiKey() {
		return this._apiKey;
	}

	public int getAppCount() {
		return this._appCount;
	}

    public String getId() {
        return this._id;
    }

    public String getBuildSecret() {
        return this._buildSecret;
    }

    /**
     * Null-aware comparison: a stored null matches only a null argument, otherwise Map.equals
     * compares entries.
     */
    public boolean enrollmentsEqual(Map<String, Object> enrollments) {
		if (_enrollments == null)
		    return (enrollments == null);
		else
			return this._enrollments.equals(enrollments);
    }

	public Map<String, Object> getEnrollments() {
		// The view is backed by the stored map, so changes made through the map passed to the
		// constructor still show through; a null map stays null.
		return _enrollments == null ? null : Collections.unmodifiableMap(_enrollments);
    }

    /**
     * Parsing toString accepts both a Boolean and a String value, so "TRUE" or true give true
     * while any other value, or a missing key, gives false.
     */
    public boolean isBetaDistibutionEnabled() {
        Object enrollmentValue = _enrollments.get(ENROLLMENT_BETA_DISTRIBUTION);
        return enrollmentValue == null ? false :
        	Boolean.parseBoolean(enrollmentValue.toString());
    }

    /**
     * Uses the same three fields as equals, so equal organizations always share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_alias == null) ? 0 : _alias.hashCode());
        result = prime * result
                + ((_apiKey == null) ? 0 : _apiKey.hashCode());
        result = prime * result
                + ((_name == null) ? 0 : _name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Organization other = (Organization) obj;
        // The constructor's isEmpty checks guarantee these fields are non-null, so no null guard
        // is needed.
        return _alias.equals(other._alias) &&
               _apiKey.equals(other._apiKey) &&
                _name.equals(other._name);
    }
    
    @Override
    public String toString() {
    	return this._name;
    }
		
}
