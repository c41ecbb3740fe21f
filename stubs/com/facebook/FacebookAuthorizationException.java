// Stand-in for Facebook's SDK (not rebuilt, no network): a login error.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
