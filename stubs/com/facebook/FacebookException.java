// Stand-in for Facebook's SDK (not rebuilt, no network): an error.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
