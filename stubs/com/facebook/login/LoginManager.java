// Stand-in for Facebook's SDK (not rebuilt, no network): the login screen, started for result; its result
// (OK with "user_id" and "user_name", OK with an "error", or cancelled) comes through the callback manager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	public enum DefaultAudience { FRIENDS }

	public enum LoginBehavior { NATIVE_WITH_FALLBACK }

	public static final int REQUEST_CODE = 0xface;
	private static final LoginManager instance = new LoginManager();
	private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
	private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

	public static LoginManager getInstance() {
		return instance;
	}

	public DefaultAudience getDefaultAudience() {
		return defaultAudience;
	}

	public void setDefaultAudience(DefaultAudience defaultAudience) {
		this.defaultAudience = defaultAudience;
	}

	public LoginBehavior getLoginBehavior() {
		return loginBehavior;
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
			if (resultCode != Activity.RESULT_OK || data == null) {
				callback.onCancel();
			} else if (data.hasExtra("error")) {
				callback.onError(new FacebookAuthorizationException(data.getStringExtra("error")));
			} else {
				AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("user_id"), data.getStringExtra("user_name")));
				callback.onSuccess(new LoginResult());
			}
		});
	}

	/**
	 * Permissions, audience and login behavior play no part here, whereas the SDK requests the
	 * permissions and picks the login screen by the behavior.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
