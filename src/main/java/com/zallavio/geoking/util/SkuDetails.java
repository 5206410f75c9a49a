package com.zallavio.geoking.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the Play store as getSkuDetails describes it. mJson is the JSON as received; the
 * activities pass it on to Tapstream.
 */
public class SkuDetails {
	public String mJson;
	private String mSku;
	private String mPrice;

	public SkuDetails(String json) throws JSONException {
		mJson = json;
		JSONObject o = new JSONObject(json);
		// Missing fields become empty strings; the price is kept as the text the store sends.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
