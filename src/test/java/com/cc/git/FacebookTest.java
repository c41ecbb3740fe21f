/*
 * Drives UnityBridge's Facebook login, Graph and share calls through the screens they start, whose
 * results come back through the game's onActivityResult. It checks which messages the game
 * receives, and when it receives none.
 */
package com.cc.git;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends GameTestBase {
	// The started Facebook screen answers through the game's activity.
	private void finishScreen(int resultCode, Intent data) {
		// Answers the most recently started screen with that screen's own request code, so the
		// test never needs the codes the Facebook calls use.
		activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, resultCode, data);
	}

	private void logIn() {
		UnityBridge.loginWithFacebook(activity);
		// An OK result with user_id and user_name extras is a successful login as user 10, named
		// Ann.
		finishScreen(Activity.RESULT_OK, new Intent().putExtra("user_id", "10").putExtra("user_name", "Ann"));
	}

	@Test
	public void loginThenGraphSendProfileFriendsAndHeadUrl() throws Exception {
		logIn();
		UnityBridge.loadFacebookFriends(activity, "10");
		UnityBridge.updateFacebookHeadUrl(activity);
		waitFor(() -> sent("UpdateFaceBookHeadUrl") != null);
		JSONObject me = new JSONObject(sent("facebookLoadCallBack"));
		assertEquals("10", me.getString("id"));
		assertEquals("Ann", me.getString("name"));
		// The friend list callback carries an empty data array, since no friends exist.
		assertEquals(0, new JSONObject(sent("FaceBookFriendListCallBack")).getJSONArray("data").length());
		String url = new JSONObject(sent("UpdateFaceBookHeadUrl")).getJSONObject("data").getString("url");
		// The head URL is the Graph picture path of the logged-in id 10.
		assertTrue(url, url.endsWith("/10/picture"));
	}

	@Test
	public void loginCancelIsOnlyLoggedAndErrorLogsOut() throws Exception {
		UnityBridge.loginWithFacebook(activity);
		finishScreen(Activity.RESULT_CANCELED, null);
		// A cancelled login sends nothing to the game.
		assertNull(sent("facebookLoginFailed"));

		logIn();
		UnityBridge.loginWithFacebook(activity);
		// An OK result that carries an error extra still fails the login: the access token is
		// cleared and the error text reaches the game.
		finishScreen(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertNull(AccessToken.getCurrentAccessToken());
		assertTrue(sent("facebookLoginFailed").contains("denied"));
		UnityBridge.updateFacebookHeadUrl(activity);
		// Idles the main looper once, so any posted head-URL callback would already have run
		// before the null check.
		waitFor(() -> true);
		assertNull(sent("UpdateFaceBookHeadUrl"));
	}

	@Test
	public void sharedLinkEarnsRewardOrFails() {
		UnityBridge.shareLinkToFacebook(activity);
		Intent shown = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.wonderful.island"), shown.getParcelableExtra("link"));
		finishScreen(Activity.RESULT_OK, null);
		// A successful link share is reported with the text hasReward; a cancelled one sends an
		// empty failure message.
		assertEquals("hasReward", sent("FacebookShareCallBack"));

		UnityBridge.shareLinkToFacebook(activity);
		finishScreen(Activity.RESULT_CANCELED, null);
		assertEquals("", sent("FacebookShareFailed"));
	}

	@Test
	public void sharedPhotoSucceedsOrFails() throws Exception {
		String fileName = writeImage().getPath();
		UnityBridge.sharePhotoToFacebook(activity, fileName);
		Bitmap shown = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra("photo");
		// The shared photo is the 4 by 3 PNG that writeImage made, so its width is 4.
		assertEquals(4, shown.getWidth());
		finishScreen(Activity.RESULT_OK, null);
		assertEquals("", sent("FacebookShareCallBack"));

		UnityBridge.sharePhotoToFacebook(activity, fileName);
		// An error extra fails the photo share even with RESULT_OK.
		finishScreen(Activity.RESULT_OK, new Intent().putExtra("error", "offline"));
		assertEquals("", sent("FacebookShareFailed"));
	}
}
