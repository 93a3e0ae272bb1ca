/*
 * Describes one organization: ID, alias, name, API key and a total app count. The JSON constructor
 * first delegates with a count of 0, then overwrites the count with the sum of every value in the
 * "apps_counts" object. This is why _appCount is the only non-final field. Equality and hashing
 * use alias, API key and name together, ignoring the ID and the count.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Organization {
	private final String _id;
	private final String _alias;
	private final String _name;
	private final String _apiKey;
	private int _appCount;

	/**
	 * An empty alias, name or API key is rejected. A null one throws NullPointerException from
	 * isEmpty before the check can report it.
	 */
	public Organization(String id, String alias, String name, String apiKey, int appCount) {
		if (alias.isEmpty() || name.isEmpty() || apiKey.isEmpty()) {
			throw new IllegalArgumentException("Unexpected empty parameter: " + alias + ", " + name + ", " + apiKey);
		}
		_id = id;
		_alias = alias;
		_name = name;
		_apiKey = apiKey;
		_appCount = appCount;
	}

	public Organization(JSONObject json) {
		this((String) json.get(WebApi.JSON_ORG_ID), (String) json.get(WebApi.JSON_ORG_ALIAS), (String) json
				.get(WebApi.JSON_ORG_NAME), (String) json.get(WebApi.JSON_ORG_API_KEY),0);
		// Sums every per-key count regardless of key, so {"a":3,"b":2} gives 5. A missing
		// "apps_counts" object throws NullPointerException, and a non-numeric value throws
		// ClassCastException.
		int count = 0;
		JSONObject appsCounts = (JSONObject) json.get(WebApi.JSON_ORG_APPS_COUNTS);
		for (Object value : appsCounts.values()) {
			count += ((Number) value).intValue();
		}
		_appCount = count;
	}

	public String getAlias() {
		return _alias;
	}

	public String getName() {
		return _name;
	}

	public String getApiKey() {
		return _apiKey;
	}

	public int getAppCount() {
		return _appCount;
	}
	
	public String getId() {return _id;}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_alias == null) ? 0 : _alias.hashCode());
		result = prime * result + ((_apiKey == null) ? 0 : _apiKey.hashCode());
		result = prime * result + ((_name == null) ? 0 : _name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		Organization other = (Organization) obj;
		// Matches hashCode, which hashes the same three fields. The constructor guarantees they
		// are non-null, so these calls cannot dereference null.
		if (_alias.equals(other._alias) && _apiKey.equals(other._apiKey) && _name.equals(other._name)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return _name;
	}
}
