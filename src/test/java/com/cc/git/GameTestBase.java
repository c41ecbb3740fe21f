/*
 * Before each test, it builds a new MainActivity after resetting UnityBridge's private static
 * fields and the signed-in Facebook and Google accounts. Tests may also start the game server and
 * the billing service that billing and web tests need. Helpers pump the main looper while waiting,
 * pick the game's messages out of the Unity log tag, search all logs and write a small image.
 */
package com.cc.git;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The game's activity, started fresh; UnityBridge's static state is reset, as at a new start of the game.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	MainActivity activity;
	GameServer server;
	InAppBillingService billing;

	@Before
	public void startGame() throws Exception {
		// Each pair names a private static field of UnityBridge and its reset value; the string
		// "false" becomes Boolean.FALSE, and any other value, null included, is set as given.
		for (String[] field : new String[][] {{"billingReady", "false"}, {"memberId", ""}, {"googleAccount", null}}) {
			Field staticField = UnityBridge.class.getDeclaredField(field[0]);
			staticField.setAccessible(true);
			staticField.set(null, "false".equals(field[1]) ? Boolean.FALSE : field[1]);
		}
		AccessToken.setCurrentAccessToken(null);
		GoogleSignIn.lastSignedInAccount = null;
		// setup() takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopServer() {
		// server stays null in tests that never started it.
		if (server != null) {
			server.stop();
		}
	}

	// The game server with 13 products, billed at gems_i = (i + 1) * 1.99 USD.
	void startServerAndBilling() throws Exception {
		String[] skus = new String[13], details = new String[13];
		for (int i = 0; i < 13; i++) {
			skus[i] = "gems_" + i;
			// gems_i costs (i + 1) * 1990000 micros; for gems_12 that is 13 * 1990000 = 25870000,
			// which is 25.87 USD.
			details[i] = new JSONObject().put("productId", skus[i]).put("price_amount_micros", (i + 1) * 1990000L)
					.put("price_currency_code", "USD").put("description", "Gems " + i).toString();
		}
		server = new GameServer(skus);
		billing = new InAppBillingService(activity, details);
		// Binding to this component returns the in-memory billing service as the binder, so
		// IabHelper's startSetup connects to it.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
	}

	/**
	 * Polls up to 500 times, 20 ms apart, for about 10 seconds. Each round runs queued main-looper
	 * tasks so that posted results and reports from background threads get delivered. Fails the
	 * test on timeout.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out");
	}

	// The last message the game received for a method, or null.
	static String sent(String method) {
		String message = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Matches the prefix "APCallBack." + method + ": " and keeps the text after it; each
			// later match replaces the one before.
			if (item.msg.startsWith("APCallBack." + method + ": ")) {
				message = item.msg.substring(("APCallBack." + method + ": ").length());
			}
		}
		return message;
	}

	static boolean logged(String text) {
		// Searches the logs of every tag, not only Unity.
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
	}

	File writeImage() throws Exception {
		File file = new File(activity.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 4 by 3 ARGB PNG, written over the same shot.png on every call.
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
