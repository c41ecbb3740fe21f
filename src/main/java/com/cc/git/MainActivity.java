/*
 * Forwards every result the Unity activity receives to the bridge's callback manager and billing
 * helper, when they are set, and also passes results with request code 1001 to the Google sign-in
 * handler.
 */
package com.cc.git;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (UnityBridge.callbackManager != null) {
			UnityBridge.callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		if (UnityBridge.billingHelper != null) {
			UnityBridge.billingHelper.handleActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == 1001) {
			UnityBridge.onGoogleSignInResult(requestCode, resultCode, data);
		}
	}
}
