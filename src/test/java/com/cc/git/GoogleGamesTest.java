/*
 * Checks that Google Play Games calls first start the sign-in screen with code 1001. After a
 * successful sign-in, the player name reaches the game and the submitted score is stored; a
 * cancelled sign-in keeps no account, so the next call asks again.
 */
package com.cc.git;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wonderful.island.R;

import org.junit.Test;

public class GoogleGamesTest extends GameTestBase {
	private int signInRequest() throws Exception {
		// Waits until the sign-in screen has been started, then takes it off the queue so the next
		// call is seen afresh.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult().requestCode;
	}

	@Test
	public void scoreAndPlayerAfterSignIn() throws Exception {
		UnityBridge.submitScore2(activity, 120);
		assertEquals(1001, signInRequest());
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("id", "p7").putExtra("name", "Bo"));
		UnityBridge.fetchGameCenterPlayer(activity);
		waitFor(() -> sent("gameCenterLoadCallBack") != null);
		assertEquals("Bo", sent("gameCenterLoadCallBack"));
		assertEquals(120, activity.getSharedPreferences("leaderboards", 0).getLong(activity.getString(R.string.leaderboard_id), 0));
	}

	@Test
	public void cancelledSignInKeepsNoAccount() throws Exception {
		UnityBridge.fetchGameCenterPlayer(activity);
		activity.onActivityResult(signInRequest(), Activity.RESULT_CANCELED, null);
		UnityBridge.fetchGameCenterPlayer(activity);
		assertEquals(1001, signInRequest());
		assertNull(sent("gameCenterLoadCallBack"));
	}
}
