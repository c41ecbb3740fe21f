/*
 * Holds the purchases and SKU details that one inventory query gathered, each keyed by SKU.
 * IabHelper fills the package-private maps directly. getAllPurchases returns a new list, so
 * changing that list leaves the inventory as it is.
 */
package com.cc.git.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> skuMap = new HashMap<>();
	final Map<String, Purchase> purchaseMap = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(purchaseMap.values());
	}
}
