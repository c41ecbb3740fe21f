// Stand-in for Facebook's SDK (not rebuilt, no network): the signed-in user.
package com.facebook;

public class AccessToken {
	private static AccessToken currentAccessToken;
	final String userId, userName;

	public AccessToken(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}
}
