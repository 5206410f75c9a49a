/*
 * Wraps the Play in-app billing service for one-time products. startSetup binds the service and
 * stores its stub in mService, which the query, purchase and consume calls all use, so setup must
 * have connected before any of them. Inventory queries and consumes make blocking service calls on
 * a new thread and post their listener call back through mHandler. A purchase has two halves:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult, fed from the
 * activity's onActivityResult, matches and clears them. Purchases from both the inventory query
 * and the purchase flow must pass verifyPurchase against the key given to the constructor.
 */
package com.zallavio.geoking.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play billing service (In-app Billing API 3, product type "inapp"). Every listener
 * is called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Code 3 is also what this helper reports when the service can't be bound or its stub is null.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Codes of this helper
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's own codes are negative, so they stay apart from the service's codes;
	 * IabResult.isSuccess counts only 0 as success, so each of these is a failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * This type is passed to every service call, so subscriptions are never queried or bought
	 * here.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	private Context mContext;
	private String mSignatureBase64;
	/**
	 * This is null until onServiceConnected runs and again after a disconnect. The query, purchase
	 * and consume methods dereference it directly, so they need a connected service.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so the posted listener calls run on the UI thread whichever worker
	 * thread posts them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * These hold the state of the one purchase in flight. They are set just before the purchase
	 * screen opens, then matched and cleared by handleActivityResult. A second launch before the
	 * result arrives overwrites them.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the application context is kept, so the helper holds no reference to the activity
		// that created it.
		mContext = ctx.getApplicationContext();
		// The key stays Base64-encoded; verifyPurchase decodes and parses it again on each check.
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds to the billing service and checks that it supports in-app products
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Turns the binder into the service interface; a null stub is reported to the
				// listener as billing unavailable.
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// Asks whether API version 3 supports in-app products; any non-zero answer
					// becomes the result code passed to the listener.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					} else {
						listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect mService is null, so later service calls need a new
				// connection first.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package limits the bind to the Play store app's own service.
		serviceIntent.setPackage("com.android.vending");
		// A false return means nothing could be bound, and the listener gets code 3 at once. On
		// true, the result arrives later through onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Reads the owned purchases and, if asked, the details of the given products on a background
	 * thread
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The service calls block, so they run off the main thread. Each call starts a new thread,
		// with no queueing between calls.
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				// Both queries fill this one object in place. It is handed to the listener even on
				// failure, possibly empty or only partly filled.
				final Inventory inventory = new Inventory();
				try {
					int response = queryPurchases(inventory);
					// Details are fetched only after the purchase query succeeded; otherwise the
					// purchase query's code becomes the result.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inventory, moreSkus);
					}
					if (response == BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Inventory refresh successful.");
					} else {
						result = new IabResult(response, "Error refreshing inventory.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}

				// Copied into a final local so that the posted Runnable can capture it.
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continueToken = null;
		// The owned items come back in pages. The first call passes a null token and each later
		// call passes the previous page's token. With two pages, the second call sends page one's
		// token, and the loop ends once a page returns a null or empty token.
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt("RESPONSE_CODE");
			// A failing page stops the loop and returns its code; purchases from earlier pages
			// stay in the inventory.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// The data and signature lists are parallel, so index i of one belongs to index i
				// of the other. Unverified purchases are only logged, so hasPurchase is false for
				// them.
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
					// Keyed by product id, so a later entry for the same product replaces an
					// earlier one.
					inventory.mPurchaseMap.put(purchase.getSku(), purchase);
				} else {
					Log.w(TAG, "Purchase signature verification failed, purchase not added: " + purchaseDataList.get(i));
				}
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		// Starts from the owned product ids, then adds each extra id not already listed. For
		// example, owned [a] plus extras [a, b] queries [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inventory.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// With nothing to ask about, the method reports success with an empty detail map and makes
		// no service call.
		if (skuList.size() == 0) return BILLING_RESPONSE_RESULT_OK;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;

		// A malformed details entry throws JSONException, leaving the entries parsed before it in
		// the map.
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			SkuDetails details = new SkuDetails(json);
			inventory.mSkuMap.put(details.getSku(), details);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Opens the store's purchase screen for the product. The outcome arrives in the activity's
	 * onActivityResult, which must pass it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData goes to the store as the developer payload of this purchase request.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// On a refused request, the listener is called at once and the stored purchase state
			// is left as it was.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The result comes back to the activity under requestCode; the fill-in intent is empty
			// and the flag arguments are zero.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands the store's answer to the purchase listener
	 * @return  False when the request code is not the one of the running purchase
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or one arriving with no purchase in flight, is left
		// for the activity to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before any callback, so each result is delivered at most once
		// and a purchase the listener starts keeps its own listener.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// A missing response code counts as 0, so success then depends on resultCode alone.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// RESULT_OK with code 0 still needs the data and signature, parseable JSON and a valid
		// signature. RESULT_OK with any other code passes that code on. RESULT_CANCELED gives
		// -1005, and any other result code gives -1008.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				// The JSON is parsed before verifying, so a failed check can still name the sku
				// and hand over the purchase.
				purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(purchaseData, dataSignature)) {
				// Here the unverified purchase is still passed on, with code -1003, so callers
				// must check the result before granting anything.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Consumes a purchase on a background thread so that the product can be bought again
	 * @param listener  May be null
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase token parsed from the purchase JSON identifies what to consume.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					if (response == BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
					} else {
						result = new IabResult(response, "Error consuming sku " + purchase.getSku());
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson());
				}

				// With a null listener, the result is dropped and nothing is posted.
				if (listener != null) {
					final IabResult finalResult = result;
					mHandler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, finalResult);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Checks the store's SHA1withRSA signature of the purchase data against the app's public key.
	 * A purchase whose signature can't be verified, for whatever reason (a key that is no X.509
	 * RSA key among them), is refused.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		PublicKey key;
		try {
			byte[] decodedKey = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			Log.e(TAG, "The billing public key is not an X.509 RSA key; purchase signature not verified.");
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact JSON text as received, so this must get the original
			// string, not re-serialised JSON. getBytes uses the default charset, which is UTF-8 on
			// Android.
			sig.update(signedData.getBytes());
			// The signature is Base64 too. A malformed encoding and a mismatch both end in false.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed.");
			return false;
		}
	}

	/**
	 * Code 0 comes only when the service is bound and reports in-app billing as supported.
	 */
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	/**
	 * Within this class, inv is never null, but it may be empty or partly filled when the result
	 * is a failure.
	 */
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * info is null on every failure except a failed signature check, which passes the unverified
	 * purchase; on success it is the verified purchase.
	 */
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
