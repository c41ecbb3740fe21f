// Stand-in for the Play Store's billing service (not rebuilt), in memory from the SKU details (JSON) it is given.
// It answers unpaid: nothing is owned and the buy intent pays nothing until a test's own pay().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Binder implements IInAppBillingService {
	public final Map<String, String> owned = new LinkedHashMap<>();
	private final Map<String, String> details = new LinkedHashMap<>();
	private final Context context;
	private int orders;

	public InAppBillingService(Context context, String... skuDetails) throws JSONException {
		this.context = context;
		for (String json : skuDetails) {
			details.put(new JSONObject(json).getString("productId"), json);
		}
	}

	private static Bundle answer(int response) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", response);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always 0, whatever the version or type; Play gives a nonzero code for unsupported
		// versions or types.
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> list = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (details.containsKey(sku)) {
				list.add(details.get(sku));
			}
		}
		Bundle bundle = answer(0);
		bundle.putStringArrayList("DETAILS_LIST", list);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle bundle = answer(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = answer(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	// A test's own call: the SKU is paid and owned; gives the buy screen's result data.
	public synchronized Intent pay(String sku) throws JSONException {
		String token = "token-" + (++orders);
		String purchase = new JSONObject().put("orderId", "order-" + token).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseToken", token).toString();
		owned.put(token, purchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase);
	}
}
