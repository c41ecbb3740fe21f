// Stand-in for Google sign-in and Play Games (not rebuilt): reads the sign-in screen's result ("id" and "name").
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class Auth {
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static class SignInApi {
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			GoogleSignInAccount account = null;
			if (data != null && data.hasExtra("id")) {
				account = new GoogleSignInAccount(data.getStringExtra("name"));
				GoogleSignIn.lastSignedInAccount = account;
			}
			return new GoogleSignInResult(account);
		}
	}
}
