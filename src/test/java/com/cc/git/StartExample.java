/*
 * Runs the game's start against the local game server, then prints the app version and every
 * message sent to the game under the Unity tag, for reading rather than asserting.
 */
package com.cc.git;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

// The start as the Unity host makes it, kept out of the default test run: mvn test -Dtest=StartExample
public class StartExample extends GameTestBase {
	@Test
	public void start() throws Exception {
		startServerAndBilling();
		System.out.println("getAppVersion: " + UnityBridge.getAppVersion(activity));
		UnityBridge.initWithServer(activity, server.url());
		waitFor(() -> sent("GetPurchasPrice") != null);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("UnitySendMessage " + item.msg);
		}
	}
}
