/* Stand-in for the Play store's In-app Billing v3 service (the Play store can't be had here). It answers unpaid: products and prices come from
   <stubs.dir>/billing.json, nothing is owned, and every purchase is cancelled by the user unless a test has called approveNextPurchase(). */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingServiceStandIn extends Service {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private static boolean approveNext;

	/**
	 * For tests only: the next getBuyIntent succeeds, as if the user had paid.
	 */
	public static synchronized void approveNextPurchase() {
		approveNext = true;
	}

	private static synchronized boolean takeApproval() {
		boolean approved = approveNext;
		approveNext = false;
		return approved;
	}

	// sku -> purchase JSON, sku -> its signature, purchase token -> sku
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private final Map<String, String> signatures = new LinkedHashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private KeyPair signingKey;
	private int orderCount;

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Only "inapp" is supported in this stub. The Play store's v3 service can also answer
			// OK for subscriptions ("subs").
			return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle reply = new Bundle();
			JSONObject products = readProducts();
			if (products == null) {
				reply.putInt("RESPONSE_CODE", RESULT_ERROR);
				return reply;
			}
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				JSONObject product = products.optJSONObject(sku);
				if (product == null) continue;
				try {
					JSONObject detail = new JSONObject();
					detail.put("productId", sku);
					detail.put("type", type);
					detail.put("price", product.getString("price"));
					detail.put("price_amount_micros", product.getLong("price_amount_micros"));
					detail.put("price_currency_code", product.getString("price_currency_code"));
					detail.put("title", product.getString("title"));
					detail.put("description", product.optString("description"));
					details.add(detail.toString());
				} catch (Exception e) {
					reply.putInt("RESPONSE_CODE", RESULT_ERROR);
					return reply;
				}
			}
			reply.putInt("RESPONSE_CODE", RESULT_OK);
			reply.putStringArrayList("DETAILS_LIST", details);
			return reply;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle reply = new Bundle();
			// Without an approval, the cancel comes straight from getBuyIntent. The Play store
			// instead returns a buy intent and reports a user cancel only in the purchase screen's
			// result.
			if (!takeApproval()) {
				reply.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
				return reply;
			}
			JSONObject products = readProducts();
			if (products == null || !products.has(sku)) {
				reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
				return reply;
			}
			synchronized (BillingServiceStandIn.this) {
				if (owned.containsKey(sku)) {
					reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
					return reply;
				}
				String purchaseData;
				String signature;
				String token;
				try {
					orderCount++;
					JSONObject purchase = new JSONObject();
					purchase.put("orderId", "GPA.STANDIN-" + System.currentTimeMillis() + "." + orderCount);
					purchase.put("packageName", packageName);
					purchase.put("productId", sku);
					purchase.put("purchaseTime", System.currentTimeMillis());
					purchase.put("purchaseState", 0);
					purchase.put("developerPayload", developerPayload);
					token = UUID.randomUUID().toString();
					purchase.put("purchaseToken", token);
					purchaseData = purchase.toString();
					signature = sign(purchaseData);
				} catch (Exception e) {
					reply.putInt("RESPONSE_CODE", RESULT_ERROR);
					return reply;
				}
				owned.put(sku, purchaseData);
				signatures.put(sku, signature);
				tokens.put(token, sku);

				// The intent carries what the purchase screen hands back as its result data
				Intent result = new Intent("com.android.vending.billing.PURCHASE");
				result.setPackage("com.android.vending");
				result.putExtra("RESPONSE_CODE", RESULT_OK);
				result.putExtra("INAPP_PURCHASE_DATA", purchaseData);
				result.putExtra("INAPP_DATA_SIGNATURE", signature);
				PendingIntent buyIntent = PendingIntent.getActivity(BillingServiceStandIn.this, orderCount, result, PendingIntent.FLAG_IMMUTABLE);
				reply.putInt("RESPONSE_CODE", RESULT_OK);
				reply.putParcelable("BUY_INTENT", buyIntent);
				return reply;
			}
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle reply = new Bundle();
			synchronized (BillingServiceStandIn.this) {
				reply.putInt("RESPONSE_CODE", RESULT_OK);
				// The stub ignores type and continuationToken and returns every owned item in one
				// reply. The Play store filters by type and can page with a continuation token.
				reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
				reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
				reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures.values()));
			}
			return reply;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingServiceStandIn.this) {
				String sku = tokens.remove(purchaseToken);
				if (sku == null) return RESULT_ITEM_NOT_OWNED;
				owned.remove(sku);
				signatures.remove(sku);
				return RESULT_OK;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The products on sale, sku -> {title, price, price_amount_micros, price_currency_code}; null
	 * when the file can't be read
	 */
	private static JSONObject readProducts() {
		try {
			File file = new File(System.getProperty("stubs.dir", "stubs"), "billing.json");
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("products");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Signs the purchase data as the store does (SHA1withRSA, Base64), with a key made for this run
	 */
	private String sign(String data) throws Exception {
		// The key pair is made once per service instance, not taken from the app's store listing.
		if (signingKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			signingKey = generator.generateKeyPair();
		}
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(signingKey.getPrivate());
		sig.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
	}
}
