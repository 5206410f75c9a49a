/*
 * Holds two maps keyed by product id, filled by IabHelper through package-private fields. An
 * unknown id gives null from either getter and false from hasPurchase.
 */
package com.zallavio.geoking.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The products and the owned purchases found by IabHelper.queryInventoryAsync.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
