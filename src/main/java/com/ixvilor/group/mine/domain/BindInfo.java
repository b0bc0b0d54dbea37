/*
 * Holds the binding of an account to an external login: source, remote user id, display name,
 * token, token secret and expiry, all as strings that start empty.
 */
package com.ixvilor.group.mine.domain;

public class BindInfo {

	private String usersrc = "";	// sina / renren
	private String puid = "";
	private String displayName = "";
	private String authToken = "";
	private String authTokenSecret = "";
	/**
	 * Kept as a string, so it must be parsed before any time arithmetic.
	 */
	private String expires_in = "";	// 过期时间（毫秒）

	public String getUsersrc() {
		return usersrc;
	}

	public void setUsersrc(String usersrc) {
		this.usersrc = usersrc;
	}

	public String getPuid() {
		return puid;
	}

	public void setPuid(String puid) {
		this.puid = puid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthTokenSecret() {
		return authTokenSecret;
	}

	public void setAuthTokenSecret(String authTokenSecret) {
		this.authTokenSecret = authTokenSecret;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}
}
