/*
 * Holds a signed-in user's email, display name and session token, built directly or from the
 * authentication JSON. Email and token must be non-empty. Those two fields alone decide equality
 * and the hash, while the name is ignored.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class User {
	private final String _email;
	private final String _name;
	private final String _token;

	public User(String email, String name, String token) {
		// A null email or token fails on isEmpty with NullPointerException rather than this
		// IllegalArgumentException. The name may be null or empty.
		if (email.isEmpty() || token.isEmpty()) {
			throw new IllegalArgumentException("Unexpected empty value: " + email + ", " + token);
		}
		_email = email;
		_name = name;
		_token = token;

	}

	public User(JSONObject json) {
		this((String) json.get(WebApi.JSON_USER_EMAIL), (String) json
				.get(WebApi.JSON_USER_NAME), (String) json
				.get(WebApi.JSON_SESSION_TOKEN));
	}

	public String getEmail() {
		return _email;
	}

	public String getName() {
		return _name;
	}

	public String getToken() {
		return _token;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_email == null) ? 0 : _email.hashCode());
		result = prime * result + ((_token == null) ? 0 : _token.hashCode());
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
		User other = (User) obj;
		// Two users with the same email but different tokens, for example after a new login, are
		// not equal.
		if (_email.equals(other._email) && _token.equals(other._token)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return _email;
	}
}
