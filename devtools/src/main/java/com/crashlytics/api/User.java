/*
 * Represents a signed-in user by email, name and a token that is either a plain string or an
 * OAuthClient.Token, held in a TokenWrapper. The static create methods return null when any
 * argument is null and otherwise call the private constructor for that token type. Both
 * constructors reject an empty email; only the string one also rejects an empty token. Equality
 * and hashing rest on the email and the wrapped token, not on the name.
 */
package com.crashlytics.api;

import com.crashlytics.api.net.auth.OAuthClient;

public class User {
	
	/**
	 * A non-static inner class, so each wrapper holds a reference to the User that created it; its
	 * token field is public and can be reassigned.
	 */
	public class TokenWrapper<T> {
		public T token;
		
		public TokenWrapper(T token) {
			this.token = token;
		}
	}

	private final String _email;
	private final String _name;
	/**
	 * Wildcard type because the wrapped value is a String or an OAuthClient.Token depending on the
	 * constructor used; readers must check and cast.
	 */
	private final TokenWrapper<?> _token;
	
	public static User create(String email, String name, OAuthClient.Token token) {
	    if (email == null || name == null || token == null)
	        return null;
	    return new User(email, name, token);
	}
	
	public static User create(String email, String name, String token) {
	    if (email == null || name == null || token == null)
            return null;
	    return new User(email, name, token);
	}
	
	private User(String email, String name, String token) {
	    if (email.isEmpty() || token.isEmpty())
	        throw new IllegalArgumentException("Unexpected empty value: " +
	                email + ", " + token);
	    this._email = email;
	    this._name = name;
	    this._token = new TokenWrapper<>(token);
	}

	private User(String email, String name, OAuthClient.Token token) {
        if (email.isEmpty())
            throw new IllegalArgumentException("Unexpected empty value: " +
                    email);
        this._email = email;
        this._name = name;
        this._token = new TokenWrapper<>(token);
    }
	
	public String getEmail() {
		return this._email;
	}

	public String getName() {
		return this._name;
	}

	public TokenWrapper<?> getToken() {
		return this._token;
	}

	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_email == null) ? 0 : _email.hashCode());
        result = prime * result
                + ((_token == null) ? 0 : _token.token.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        // Each User creates its own TokenWrapper, so the tokens they wrap are compared; the name is
        // ignored, as in hashCode.
        User other = (User) obj;
        return _email.equals(other._email) &&
        		_token.token.equals(other._token.token);
    }
	
	@Override
	public String toString() {
		return this._email;
	}
}
