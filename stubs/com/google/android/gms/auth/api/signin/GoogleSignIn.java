// Stand-in for Google sign-in and Play Games (not rebuilt): the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public class GoogleSignIn {
	public static GoogleSignInAccount lastSignedInAccount;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}
}
