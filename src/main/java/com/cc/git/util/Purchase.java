/*
 * Parses one purchase JSON from Play. productId and purchaseToken are required and throw
 * JSONException when missing; a missing orderId becomes an empty string.
 */
package com.cc.git.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String sku, token, orderId;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject object = new JSONObject(jsonPurchaseInfo);
		sku = object.getString("productId");
		token = object.getString("purchaseToken");
		orderId = object.optString("orderId");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOrderId() {
		return orderId;
	}
}
