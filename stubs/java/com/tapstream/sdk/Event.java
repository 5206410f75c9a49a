/* Stand-in for the Tapstream Android SDK's Event (the real SDK can't be had here): a purchase event made from Play billing's purchase and product JSON. */
package com.tapstream.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

	private final String name;
	private final JSONObject params = new JSONObject();

	public Event(String purchaseJson, String skuDetailsJson, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseJson);
		JSONObject skuDetails = new JSONObject(skuDetailsJson);
		name = "purchase-" + purchase.getString("productId");
		params.put("product_id", purchase.getString("productId"));
		params.put("order_id", purchase.optString("orderId"));
		params.put("price", skuDetails.optString("price"));
		params.put("signature", signature);
	}

	@Override
	public String toString() {
		return name + " " + params;
	}
}
