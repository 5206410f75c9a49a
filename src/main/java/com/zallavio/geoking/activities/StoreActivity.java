/*
 * Sells the products in SKUS through the Play billing helper and sends the player to the invite
 * screen for free boosters. onCreate wires one button per product and draws them as disabled
 * placeholders. It then sets up mHelper, whose inventory query feeds mQueryFinishedListener, which
 * stores storeInventory and redraws the buttons. A click runs the purchase flow. Its result
 * records premium or ad-free on the GeoKing application, or consumes a booster pack, then logs the
 * purchase to the game server and shows a dialog. onActivityResult must hand results to mHelper
 * for the flow to finish.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.util.IabHelper;
import com.zallavio.geoking.util.IabResult;
import com.zallavio.geoking.util.Inventory;
import com.zallavio.geoking.util.Purchase;
import com.zallavio.geoking.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONObject;

/**
 * The store: premium, ad-free and booster packs from google play, and free boosters for sharing
 */
public class StoreActivity extends ActionBarActivity {
	private IabHelper mHelper;
	/**
	 * Given to IabHelper and also hashed into the checksum logPurchase sends.
	 */
	private String privateKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	private Inventory storeInventory;

	// The products on sale, the button of each and the text its price is shown in
	private static final String[] SKUS = { "geoking_premium", "geoking_adfree", "geoking_time_boosters_5", "geoking_target_boosters_5" };
	/**
	 * BUTTONS and TEXTS are read at the same index as SKUS, so all three arrays must keep the same
	 * length and order.
	 */
	private static final int[] BUTTONS = { R.id.store_premiumButton, R.id.store_adFreeButton, R.id.store_timeBoostersButton, R.id.store_targetBoostersButton };
	private static final int[] TEXTS = { R.string.STORE_PREMIUM_UPGRADE, R.string.STORE_ADFREE_BUY, R.string.STORE_TIME_BOOSTERS_BUY, R.string.STORE_TARGET_BOOSTERS_BUY };
	/**
	 * Passed to every inventory query, so only these products come back with details.
	 */
	private ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(SKUS));

	// Listener that gets called after querying the play store
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				showMessage(R.string.STORE_LOAD_FAILED_TITLE, getString(R.string.STORE_LOAD_FAILED_TEXT));
				return;
			}

			// Consume anything the user has purchased that isn't a non-consumable product
			for (String skuId : skuList) {
				// A booster pack still owned here is consumed so it can be bought again; the null
				// listener means the outcome is not checked.
				if (inventory.getSkuDetails(skuId) != null && inventory.hasPurchase(skuId) && !isNonConsumable(skuId)) {
					mHelper.consumeAsync(inventory.getPurchase(skuId), null);
				}
			}

			storeInventory = inventory;
			// Without premium details the store counts as not loaded, but the buttons are still
			// drawn with whatever details did arrive.
			if (inventory.getSkuDetails("geoking_premium") == null) {
				showMessage(R.string.STORE_LOAD_FAILED_TITLE, getString(R.string.STORE_LOAD_FAILED_TEXT));
			}
			renderButtons();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_view);
		((GeoKing)getApplicationContext()).setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.STORE_TITLE));

		Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		for (int i = 0; i < SKUS.length; i++) {
			// Copied into a final local so each click listener keeps its own product.
			final String sku = SKUS[i];
			Button button = (Button)findViewById(BUTTONS[i]);
			button.setTypeface(titanOne);
			button.setOnTouchListener(new ButtonPressTouchListener());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					purchaseItem(sku);
				}
			});
		}

		// Sharing gives free boosters; that is done on the invite friends screen
		Button shareButton = (Button)findViewById(R.id.store_shareButton);
		shareButton.setTypeface(titanOne);
		shareButton.setOnTouchListener(new ButtonPressTouchListener());
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoreActivity.this, CreateChallengeInviteFriendsActivity.class);
				// Tells onStop not to stop the music, since another screen of the game is opening.
				GeoKing.keepMusicGoing = true;
				startActivity(intent);
			}
		});

		// Drawn before the inventory arrives, so every product button starts disabled with "..."
		// as its price.
		renderButtons();
		loadPurchase();
	}

	@Override
	public void onResume() {
		super.onResume();
		((GeoKing)getApplicationContext()).sendScreen("Store");
	}

	@Override
	public void onStart() {
		super.onStart();
		((GeoKing)getApplicationContext()).startBackgroundMusic();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The flag covers only one stop; it is cleared afterwards so leaving the game stops the
		// music.
		if (!GeoKing.keepMusicGoing)
			((GeoKing)getApplicationContext()).stopBackgroundMusic();
		GeoKing.keepMusicGoing = false;
	}

	@Override
	public void onBackPressed() {
		GeoKing.keepMusicGoing = true;
		super.onBackPressed();
	}

	private static boolean isNonConsumable(String sku) {
		return sku.equals("geoking_premium") || sku.equals("geoking_adfree");
	}

	/**
	 * Shows each product with its price once loaded; owned premium and ad-free are hidden
	 */
	private void renderButtons() {
		GeoKing geoKing = (GeoKing)getApplicationContext();
		for (int i = 0; i < SKUS.length; i++) {
			// Before the query finishes storeInventory is null, so each button gets "..." and
			// stays disabled; a product with no details stays that way.
			SkuDetails details = storeInventory == null ? null : storeInventory.getSkuDetails(SKUS[i]);
			Button button = (Button)findViewById(BUTTONS[i]);
			button.setText(getString(TEXTS[i], details == null ? "..." : details.getPrice()));
			button.setEnabled(details != null);
		}
		// Applied after the loop so owned non-consumables stay hidden even when their price has
		// loaded.
		findViewById(R.id.store_premiumButton).setVisibility(geoKing.isPremium() ? View.GONE : View.VISIBLE);
		findViewById(R.id.store_adFreeButton).setVisibility(geoKing.hasAdFree() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Load available products from the play store
	 */
	private void loadPurchase() {
		mHelper = new IabHelper(this, privateKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Toast.makeText(StoreActivity.this, "Billing is not supported on your device. " + result.getMessage(), Toast.LENGTH_LONG).show();
				} else {
					// The true flag asks for product details as well as purchases, which
					// renderButtons needs for prices.
					mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
				}
			}
		});
	}

	/**
	 * Purchase an item from google play
	 * @param purchasingItem  The sku being purchased
	 */
	private void purchaseItem(final String purchasingItem) {

		// A random number is used for the request code and the developer payload
		final int randomNumber = new Random().nextInt(1000);
		// nextInt(1000) gives 0 to 999, so the request code falls in 1000 to 1999; with 427 the
		// code is 1427 and the payload is "geoking_adfree_427" when buying ad-free.
		mHelper.launchPurchaseFlow(this, purchasingItem, randomNumber + 1000, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

				// On failure, just reload the play store data
				if (result.isFailure()) {
					// Failure includes a cancelled flow; the fresh query also consumes anything
					// that was bought but not yet consumed.
					mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
					return;
				}

				// Consume the item unless it is non-consumable, otherwise mark it as purchased
				if (isNonConsumable(purchasingItem)) {
					((GeoKing)getApplicationContext()).setPurchased(purchasingItem);
				} else {
					mHelper.consumeAsync(purchase, null);
				}
				// Redrawn after setPurchased so a newly owned premium or ad-free button
				// disappears.
				renderButtons();
				logPurchase(purchasingItem, purchase);
			}
		}, purchasingItem + "_" + randomNumber);
	}

	/**
	 * Logs the purchase to our server, with a checksum of the purchase details hashed together with the key
	 */
	private void logPurchase(final String purchasingItem, Purchase purchase) {
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("o", purchase.getOrderId());
		params.put("oj", purchase.getOriginalJson());
		params.put("t", "" + purchase.getPurchaseTime());
		params.put("p", purchasingItem);
		params.put("sig", purchase.getSignature());
		params.put("l", "Store");
		try {
			// The checksum is the purchase time, original JSON and order id followed by the SHA1
			// of the Base64 key; "s" is the SHA1 of that string's Base64. Any exception shows the
			// error dialog and nothing is posted.
			String receiptString = "" + purchase.getPurchaseTime() + purchase.getOriginalJson() + purchase.getOrderId() + GeoKing.SHA1(Base64.encodeToString(privateKey.getBytes(), Base64.NO_WRAP));
			params.put("s", GeoKing.SHA1(Base64.encodeToString(receiptString.getBytes(), Base64.NO_WRAP)));
		} catch (Exception e) {
			showMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE, getString(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT));
			return;
		}

		GeoKing.doPostRequestToEndpoint("log-purchase-android.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				boolean logged = false;
				try {
					// Counts as logged only when the reply parses as a JSON object without an
					// "error" key; an unparseable reply counts as a failure.
					logged = !new JSONObject(results).has("error");
				} catch (Exception e) {
				}
				if (logged) {
					showMessage(R.string.STORE_PURCHASE_COMPLETE_TITLE, getString(purchasingItem.equals("geoking_premium") ? R.string.STORE_PURCHASE_COMPLETE_TEXT : R.string.STORE_ITEM_PURCHASED_TEXT));
				} else {
					showMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE, getString(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT));
				}
			}
		});
	}

	private void showMessage(final int title, final String message) {
		// Posted to the UI thread because billing and server callbacks may arrive on other
		// threads.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(StoreActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns false for results that are not its own purchase flow, and those go to
		// the default handling.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
