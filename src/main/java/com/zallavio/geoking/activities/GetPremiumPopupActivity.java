/*
 * Runs a popup that sells the premium upgrade through Google Play in-app billing. Creating the
 * screen styles it and starts billing setup; setup success queries the inventory, and the query
 * listener stores the premium product details and enables the purchase button with its price. A
 * purchase goes through IabHelper, whose result comes back via onActivityResult; on success the
 * item is marked purchased locally and the receipt is posted to a logging endpoint, with a dialog
 * for the server's answer. The static GeoKing.keepMusicGoing flag is shared with onStop:
 * closeActivity sets it so leaving this popup does not stop the background music.
 */
package com.zallavio.geoking.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.util.IabHelper;
import com.zallavio.geoking.util.IabResult;
import com.zallavio.geoking.util.Inventory;
import com.zallavio.geoking.util.Purchase;
import com.zallavio.geoking.util.SkuDetails;
import com.tapstream.sdk.Event;
import com.tapstream.sdk.Tapstream;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPremiumPopupActivity extends ActionBarActivity {

	/**
	 * Billing helper; null until loadPurchase runs, which handlePurchaseResponse checks for, and
	 * replaced by a new instance on every loadPurchase call.
	 */
	private IabHelper mHelper;
	
	/**
	 * Premium product details from the last successful inventory query, or null until one arrives;
	 * purchaseItem reads its SKU and the Tapstream event reads its JSON.
	 */
	private SkuDetails premiumProduct;
	  
	/**
	 * Key handed to IabHelper and also hashed into the receipt digest sent with each purchase log.
	 */
	private String privateKey =
			"YOUR_GOOGLE_PLAY_LICENSE_KEY";

	/**
	 * SKUs whose details are requested from the store; loadPurchase resets it to exactly one
	 * entry.
	 */
	private ArrayList<String> skuList = new ArrayList<String>();

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.premium_popup_view);
	        
	    	// The font is loaded once and shared by the title, text and both buttons.
	    	Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

	        ((TextView) findViewById(R.id.premiumPopup_title)).setTypeface(titanOne);
	    	((TextView) findViewById(R.id.premiumPopup_text)).setTypeface(titanOne);
	    	((Button) findViewById(R.id.premiumPopup_purchaseButton)).setTypeface(titanOne);
	    	((Button) findViewById(R.id.premiumPopup_purchaseButton)).setOnTouchListener(new ButtonPressTouchListener());
	    	((Button) findViewById(R.id.premiumPopup_purchaseButton)).setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			// The button always asks for geoking_premium; purchaseItem launches the flow
	    			// with premiumProduct's SKU but uses this string to choose between consuming
	    			// and marking as purchased.
	    			purchaseItem("geoking_premium");
	    		}
	    	});
	    	
	    	((Button) findViewById(R.id.premiumPopup_cancelButton)).setTypeface(titanOne);
	    	((Button) findViewById(R.id.premiumPopup_cancelButton)).setOnTouchListener(new ButtonPressTouchListener());
	    	((Button) findViewById(R.id.premiumPopup_cancelButton)).setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			closeActivity();
	    		}
	    	});
	    	        
	        // Setup and the inventory query are asynchronous, so the purchase button gets its
	        // price and is enabled only later, in the query listener.
	        loadPurchase();
	 }
	 
	 @Override
		public void onResume() {
			super.onResume();
			
			// Log as a custom screen
			((GeoKing) getApplicationContext()).sendScreen("Get premium popup");
		}

	 @Override
	 public void onStart() {
		 super.onStart();
		 
		 ((GeoKing) getApplicationContext()).startBackgroundMusic();	 
	 }
	 
	 @Override
	public void onStop() {   
		super.onStop();

		// closeActivity sets the flag before finishing, so the popup's own stop keeps the music
		// playing for the screen underneath. Resetting it after each stop means a later stop, such
		// as the app going to the background, does stop the music.
		if (!GeoKing.keepMusicGoing)
			((GeoKing) getApplicationContext()).stopBackgroundMusic();
		GeoKing.keepMusicGoing = false;
	 }
	
	private void closeActivity() {
		// Must be set before finish so that the onStop triggered by finishing sees it.
		GeoKing.keepMusicGoing = true;
		finish();
		// The same animation is used for exit in both directions; it has to follow finish to
		// replace the default transition.
		overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves exactly like the cancel button, keeping the music and the exit animation.
		closeActivity();
	}
	
	private void loadPurchase() {
		// Cleared first because loadPurchase runs again after a failed purchase and would
		// otherwise add the SKU twice.
		skuList.clear();
		skuList.add("geoking_premium");
    	
		mHelper = new IabHelper(this, privateKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                
               @Override
               public void onIabSetupFinished(final IabResult result) {
                   // On setup failure no inventory query is made; the toast is posted with
                   // runOnUiThread so it shows on the main thread whatever thread the callback
                   // comes on.
                   if (!result.isSuccess()) {
                      runOnUiThread(new Runnable() {
                			
                			@Override
                			public void run() {
                    	        Toast.makeText(GetPremiumPopupActivity.this, "Billing is not supported on your device. " + result.getMessage(), Toast.LENGTH_LONG).show();
                			}
                    	});
                   } else {
                	   // Passing true asks for SKU details as well as owned purchases, which the
                	   // listener needs for the price.
                	   mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
                   }
               }
        });
	}
	
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        @SuppressLint("NewApi")
		public void onQueryInventoryFinished(IabResult result,
           Inventory inventory) {

           // A failed query only shows a dialog whose OK does nothing, so the purchase button is
           // left without a price.
           if (result.isFailure()) {
				runOnUiThread(new Runnable() {
	    			
	        			@Override
	        			public void run() {
	                    	new AlertDialog.Builder(GetPremiumPopupActivity.this)
	                        .setTitle(R.string.STORE_LOAD_FAILED_TITLE)
	                        .setMessage(R.string.STORE_LOAD_FAILED_TEXT)
	                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                            	// nothing
	                            }
	                        })
	                        .setIcon(android.R.drawable.ic_dialog_alert)
	                        .show();
	        			}
	            	});
           } else {
	           // Consumes any owned SKU that is not in the non-consumable list. With skuList
	           // holding only geoking_premium, which is in that list, nothing is consumed here.
	           for (String skuId : skuList) {
				    SkuDetails details = inventory.getSkuDetails(skuId);
				    
				    if (details != null) {
				    	ArrayList<String> nonConsumables = new ArrayList<String>();
				    	nonConsumables.add("geoking_premium");
				    	nonConsumables.add("geoking_adfree");
				    	
				    	if (inventory.hasPurchase(skuId) && !nonConsumables.contains(skuId)) {
							// The null listener means the consume result is ignored.
							mHelper.consumeAsync(inventory.getPurchase(skuId), null);
				    	}
				    }
		       }
	    	   
	    	   premiumProduct = inventory.getSkuDetails("geoking_premium");
	    	   
	    	   // Missing premium details are reported with the same dialog as a failed query.
	    	   if (premiumProduct == null) {
					runOnUiThread(new Runnable() {
		    			
		        			@Override
		        			public void run() {
		                    	new AlertDialog.Builder(GetPremiumPopupActivity.this)
		                        .setTitle(R.string.STORE_LOAD_FAILED_TITLE)
		                        .setMessage(R.string.STORE_LOAD_FAILED_TEXT)
		                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                            	// nothing
		                            }
		                        })
		                        .setIcon(android.R.drawable.ic_dialog_alert)
		                        .show();
		        			}
		            	});
	    	   } else {
					runOnUiThread(new Runnable() {
						
		    			@Override
		    			public void run() {
							Button premiumButton = (Button) findViewById(R.id.premiumPopup_purchaseButton);
							// The store's formatted price string is inserted into the upgrade
							// label resource.
							premiumButton.setText(getString(R.string.STORE_PREMIUM_UPGRADE, premiumProduct.getPrice()));
							premiumButton.setEnabled(true);
		    			}
		        	});
	    	   }
           }
       }
    };
	
	/**
	 * Starts the purchase; all UI from the billing and network callbacks is posted through
	 * runOnUiThread. Any exception thrown while launching the flow is caught at the end and
	 * dropped without a message.
	 */
	private void purchaseItem(final String purchasingItem) {
		try {
			Random rand = new Random();
			// payloadNum is 0 to 999, giving a request code of 1000 to 1999 and a developer
			// payload of SKU plus the number; for 42 that is request code 1042 and payload
			// "geoking_premium_42".
			int payloadNum = rand.nextInt(1000);
	    
			mHelper.launchPurchaseFlow(this, premiumProduct.getSku(), 1000+payloadNum, 
					new IabHelper.OnIabPurchaseFinishedListener() {

				@SuppressLint("NewApi")
				@Override
				public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
					if (result.isFailure()) {
						// reload the store state after a failed purchase
						loadPurchase();
					} else {
						// The item is bought. Consume it unless it is a non-consumable.
						ArrayList<String> nonConsumables = new ArrayList<String>();
				    	nonConsumables.add("geoking_premium");
				    	nonConsumables.add("geoking_adfree");
				    	
				    	// The button always passes geoking_premium, so this takes the else branch:
				    	// the item is marked purchased locally before the server log, and a later
				    	// logging error does not undo that.
				    	if (!nonConsumables.contains(purchasingItem)) {
				    		mHelper.consumeAsync(purchase, null);
				    	} else {
				    		((GeoKing) getApplicationContext()).setPurchased(purchasingItem);
				    	}
	    	    
						// Fields posted to the logging endpoint under short keys; "l" names the
						// screen the purchase came from.
						Dictionary<String, String>parms = new Hashtable<String, String>();

						parms.put("o", purchase.getOrderId());
						parms.put("oj", purchase.getOriginalJson());
						parms.put("t", purchase.getPurchaseTime() + "");
						parms.put("p", purchasingItem);
						parms.put("sig", purchase.getSignature());
						parms.put("l", "Get premium popup");
						
												
						try {
							// The receipt string concatenates purchase time, original JSON, order
							// id and the SHA-1 of the Base64 key; flag 2 is Base64.NO_WRAP, so no
							// line breaks enter the hashed text.
							String receiptString = purchase.getPurchaseTime() + purchase.getOriginalJson() + purchase.getOrderId() + GeoKing.SHA1(Base64.encodeToString(privateKey.getBytes(), 2));
							// "s" is the SHA-1 of the Base64 receipt string, one digest covering
							// the time, JSON and order id sent in the other fields.
							parms.put("s", GeoKing.SHA1(Base64.encodeToString(receiptString.getBytes(), 2)));
						} catch (NoSuchAlgorithmException e1) {
							// If hashing fails an error dialog is shown and the method returns, so
							// nothing is posted even though the item was already marked purchased.
							runOnUiThread(new Runnable() {
				    			
			        			@Override
			        			public void run() {
			                    	AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumPopupActivity.this);
			                    	builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
			           			    .setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
			           			    .setCancelable(false)
			           			    .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
			           			           public void onClick(DialogInterface dialog, int id) {
			           			        	  
			           			           }
			           			    });
			           		     	AlertDialog alert = builder.create();
			           		     	alert.show();
			        			}
			            	});
		                    
		                    return;
						} catch (UnsupportedEncodingException e1) {
							// Same handling as the missing-algorithm case: error dialog, then
							// return without posting.
							runOnUiThread(new Runnable() {
				    			
			        			@Override
			        			public void run() {
			                    	AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumPopupActivity.this);
			                    	builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
			           			    .setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
			           			    .setCancelable(false)
			           			    .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
			           			           public void onClick(DialogInterface dialog, int id) {
			           			        	  
			           			           }
			           			    });
			           		     	AlertDialog alert = builder.create();
			           		     	alert.show();
			        			}
			            	});
		                    
		                    return;
						}
						
						GeoKing.doPostRequestToEndpoint("log-purchase-android.php", parms, new GeoKing.PostRequestCallback() {
							@Override
							public void requestCompleted(String results) {
								try {
	            	            	// A reply that is not valid JSON throws and ends in the
	            	            	// generic error dialog below.
	            	            	JSONObject responseJSON = new JSONObject(results);
									
									// Any reply containing an "error" key counts as a failed log,
									// whatever its value.
									if (responseJSON.has("error")) {
					        			runOnUiThread(new Runnable() {
	
					    					@Override
					    					public void run() {
					                			 // purchase failed
					                    	
					                         	AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumPopupActivity.this);
					                        	builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
						           			    .setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
						           			    .setCancelable(false)
						           			    .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
						           			           public void onClick(DialogInterface dialog, int id) {
						           			        	  
						           			           }
						           			    });
						           		     	AlertDialog alert = builder.create();
						           		     	alert.show();
					    					}
					                	});
			            	        }  else {
				            	    	// purchase status = success
					        			runOnUiThread(new Runnable() {
	
					    					@Override
					    					public void run() {
					                        	AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumPopupActivity.this);
					                        	builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_TITLE)
						           			    .setMessage(R.string.STORE_PURCHASE_COMPLETE_TEXT)
						           			    .setCancelable(false)
						           			    .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
						           			           public void onClick(DialogInterface dialog, int id) {
						           			        	   // Only the success dialog closes the popup; the
						           			        	   // error dialogs leave it open.
						           			        	   closeActivity();
						           			           }
						           			    });
						           		     	AlertDialog alert = builder.create();
						           		     	alert.show();
						           		     	
						           		     	try {
						           		     		// Reports the purchase to Tapstream with the
						           		     		// purchase JSON, the product JSON and the signature;
						           		     		// a JSONException skips the event without affecting
						           		     		// the dialog already shown.
						           		     		Event event = new Event(purchase.getOriginalJson(), premiumProduct.mJson, purchase.getSignature());
						           		     		Tapstream.getInstance().fireEvent(event);
						           		     	} catch (JSONException e) {
						           		     		// unable to fire off tapstream event
						           		     	}
					    					}
					                	});
			            	    	}
								} catch (Exception e) {
				        			// Catches every exception in the reply handling, including the
				        			// JSON parse error, and shows the same error dialog.
				        			runOnUiThread(new Runnable() {

				    					@Override
				    					public void run() {
				                        	AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumPopupActivity.this);
				                        	builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
					           			    .setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
					           			    .setCancelable(false)
					           			    .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
					           			           public void onClick(DialogInterface dialog, int id) {
					           			        	  
					           			           }
					           			    });
					           		     	AlertDialog alert = builder.create();
					           		     	alert.show();
				    					}
				                	});
		                        }
						    }
						});
					}
				} 
			}, premiumProduct.getSku() + "_" + payloadNum);
		} catch (Exception e) {
			// unable to purchase item
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the billing helper recognises are consumed by it; all others go to the default
        // handling.
        if (!handlePurchaseResponse(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
		// Returns false before loadPurchase has created the helper, so early results fall back to
		// the default handling.
		return mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data);			
	}
}
