/*
 * Exercises the billing path against the game server and billing service that GameTestBase sets
 * up. It covers the price list sent to the game, verification and consumption of owned and newly
 * bought items, failure reports, and IabHelper's one-operation guard when no service is bound.
 */
package com.cc.git;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cc.git.util.IabHelper;
import com.cc.git.util.IabResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends GameTestBase {
	/**
	 * Waits for the consumption flow to log its end. It then requires every expected parameter in
	 * the first recharge the server received, and an empty owned map, which shows the purchase was
	 * consumed.
	 */
	private void assertVerifiedAndConsumed(String... parameters) throws Exception {
		waitFor(() -> logged("End consumption flow."));
		for (String parameter : parameters) {
			assertTrue(server.recharges.get(0), server.recharges.get(0).contains(parameter));
		}
		assertTrue(billing.owned.isEmpty());
	}

	@Test
	public void initWithServerSendsThePrices() throws Exception {
		startServerAndBilling();
		UnityBridge.initWithServer(activity, server.url());
		waitFor(() -> sent("GetPurchasPrice") != null);
		JSONObject prices = new JSONObject(sent("GetPurchasPrice"));
		assertEquals("USD", prices.getString("currencyCode"));
		JSONArray products = prices.getJSONArray("products");
		assertEquals(13, products.length());
		// Product 12 costs (12 + 1) * 1.99 = 25.87 USD, as startServerAndBilling sets it.
		assertEquals("25.87", products.getJSONObject(12).getString("price"));
		assertEquals("Gems 12", products.getJSONObject(12).getString("description"));
	}

	@Test
	public void initBillingVerifiesAndConsumesOwnedPurchases() throws Exception {
		startServerAndBilling();
		// The first init finds nothing owned, so no recharge reaches the server, but the member id
		// is still stored in the ConnectUnityToAndroid preferences.
		UnityBridge.initBilling(activity, "m42", "7", server.url(), true);
		waitFor(() -> logged("Initial inventory query finished"));
		assertEquals("m42", activity.getSharedPreferences("ConnectUnityToAndroid", 0).getString("member_id", null));
		assertTrue(server.recharges.isEmpty());

		// pay makes gems_3 owned under token-1, so the second init finds it and sends it for
		// verification.
		billing.pay("gems_3");
		UnityBridge.initBilling(activity, "m42", "7", server.url(), false);
		assertVerifiedAndConsumed("purchaseToken=token-1", "memberId=m42", "productId=gems_3", "environment=1");
	}

	@Test
	public void purchasesThroughPlayFailOrAreVerifiedAndConsumed() throws Exception {
		startServerAndBilling();
		UnityBridge.initWithServer(activity, server.url());
		waitFor(() -> sent("GetPurchasPrice") != null);

		UnityBridge.purchase(activity, 2, "5", "info", "GooglePlay");
		// The buy screen starts with request code 10002, which the results below must carry to
		// reach the billing helper.
		assertEquals(10002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertEquals("gems_2", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
		// A cancelled result with no data reaches the helper's cancel branch, and the game
		// receives its message under PurchaseFailed.
		activity.onActivityResult(10002, Activity.RESULT_CANCELED, null);
		assertEquals("Error purchasing: User canceled.", sent("PurchaseFailed"));

		UnityBridge.purchaseWithLevel(activity, 4, "6", "info", "GooglePlay");
		assertEquals("gems_12", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
		// pay returns the data a finished buy screen would give, so the same request code now
		// completes the purchase.
		activity.onActivityResult(10002, Activity.RESULT_OK, billing.pay("gems_12"));
		assertVerifiedAndConsumed("productId=gems_12", "activityId=4", "level=6", "purchaseToken=token-1");
	}

	@Test
	public void failingServerSendsNothing() throws Exception {
		startServerAndBilling();
		// The server does not serve this path, so the price request fails and no price list is
		// sent.
		UnityBridge.initWithServer(activity, server.url() + "/missing");
		waitFor(() -> logged("onFailure"));
		assertNull(sent("GetPurchasPrice"));
	}

	@Test
	public void withoutServiceQueriesFailAndASecondAsyncCallIsRefused() throws Exception {
		// No service is bound, so the first query fails on its thread. The second call is made
		// before that result is posted, so it is refused.
		IabHelper helper = new IabHelper(activity, "key");
		IabResult[] result = new IabResult[1];
		helper.queryPurchasesAsync((queryResult, inventory) -> result[0] = queryResult);
		assertThrows(IabHelper.IabAsyncInProgressException.class, () -> helper.queryPurchasesAsync(null));
		waitFor(() -> result[0] != null);
		assertTrue(result[0].isFailure());
	}
}
