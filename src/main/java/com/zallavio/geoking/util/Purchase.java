/*
 * Parses the purchase JSON once and keeps the raw text next to the parsed fields, because the
 * signature check needs the exact original string.
 */
package com.zallavio.geoking.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play store reports it: the signed purchase JSON and its signature.
 */
public class Purchase {
	private String mOrderId;
	private String mSku;
	private long mPurchaseTime;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// For a missing key, optString gives an empty string and optLong gives 0; only malformed
		// JSON throws.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
