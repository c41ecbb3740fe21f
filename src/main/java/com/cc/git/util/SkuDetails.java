/*
 * Parses one SKU details JSON from Play. Only productId is required and throws when missing; the
 * other fields fall back to an empty string or 0.
 */
package com.cc.git.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	/**
	 * Package-private so that IabHelper can key its inventory map by it.
	 */
	final String sku;
	private final String price, priceCurrencyCode, description;
	private final long priceAmountMicros;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject object = new JSONObject(jsonSkuDetails);
		sku = object.getString("productId");
		price = object.optString("price");
		// The price in millionths of the currency unit: 1990000 means 1.99, and 0 means the field
		// was absent.
		priceAmountMicros = object.optLong("price_amount_micros");
		priceCurrencyCode = object.optString("price_currency_code");
		description = object.optString("description");
	}

	public String getPrice() {
		return price;
	}

	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getDescription() {
		return description;
	}
}
