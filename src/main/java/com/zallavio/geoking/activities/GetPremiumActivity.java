/*
 * Shows a premium-upgrade popup that connects to Play in-app billing, looks up the premium
 * product's price and lets the user buy it. onCreate builds the layout with the purchase button
 * disabled, then loadPurchase starts the billing helper; once setup succeeds, an inventory query
 * consumes leftover consumable purchases, stores the premium product details and enables the
 * button with its price. Pressing the button runs purchaseItem, whose purchase flow returns
 * through onActivityResult into the helper. A successful purchase is marked or consumed, then
 * posted with a checksum to a server endpoint; on a good reply the user is told, the listener is
 * informed and the activity closes. The static keepMusicGoing flag, set in closeActivity and read
 * in onStop, decides whether background music keeps playing.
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

/**
 * An activity that appears on top of another to provide a popup for the user to either cancel or
 * purchase premium
 */
public class GetPremiumActivity extends ActionBarActivity {
    /**
     * Created in loadPurchase and created again each time that runs, including after a failed
     * purchase; it stays null until then, which handlePurchaseResponse checks.
     */
    private IabHelper mHelper;
    /**
     * Taken from the application object in onCreate and possibly null, so every call on it is
     * guarded.
     */
    private GetPremiumListener eventListener;
    /**
     * Passed to IabHelper and also hashed into the checksum sent with each purchase, so that
     * checksum depends on this exact text.
     */
    private String privateKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Product IDs for the inventory query; loadPurchase rebuilds it, and the query listener walks
     * it to find purchases to consume.
     */
    private ArrayList<String> skuList = new ArrayList<String>();
    /**
     * Set only by the query listener and null until a query returns the premium product;
     * purchaseItem and the Tapstream event read it, which is why the purchase button stays
     * disabled until it is set.
     */
    private SkuDetails premiumProduct;
    
    // Create a listener that gets called after querying on the play store
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // All UI work in this callback goes through runOnUiThread, so the dialogs and the button
        // are touched on the main thread whichever thread delivers the result.
        @SuppressLint("NewApi")
        public void onQueryInventoryFinished(IabResult result,
                             Inventory inventory) {
            
            // Report an error to the user if the query fails for whatever reason
            if (result.isFailure()) {
                // The dialog's OK button does nothing, and the purchase button stays disabled, so
                // no purchase can start after a failed query.
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(GetPremiumActivity.this)
                        .setTitle(R.string.STORE_LOAD_FAILED_TITLE)
                        .setMessage(R.string.STORE_LOAD_FAILED_TEXT)
                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                    }
                });
            } else {
            
                // Consume anything the user has purchased that isn't a non-consumable product
                for (String skuId: skuList){
                    // A product the store returns no details for is skipped, even if the inventory
                    // holds a purchase for it.
                    SkuDetails details = inventory.getSkuDetails(skuId);
                    if (details != null){
                        // Premium and ad-free are kept as owned items and never consumed here; any
                        // other purchased ID is consumed so it can be bought again, with a null
                        // listener so the outcome is not observed.
                        ArrayList<String> nonConsumables = new ArrayList<String>();
                        nonConsumables.add("geoking_premium");
                        nonConsumables.add("geoking_adfree");
                        if (inventory.hasPurchase(skuId) && !nonConsumables.contains(skuId)){
                            // With skuList holding only "geoking_premium", this call is never
                            // reached, because that ID is in the non-consumable list.
                            mHelper.consumeAsync(inventory.getPurchase(skuId), null);
                        }
                    }
                }
                
                // Get the details of the premium product
                premiumProduct = inventory.getSkuDetails("geoking_premium");
                
                // Report an error if it was not possible to load the products
                if (premiumProduct == null){
                    // The query succeeded but gave no premium details, so the same load-failed
                    // dialog appears and the button stays disabled.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(GetPremiumActivity.this)
                            .setTitle(R.string.STORE_LOAD_FAILED_TITLE)
                            .setMessage(R.string.STORE_LOAD_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                        }
                    });
                } else {
                    
                    // Make the button selectable
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The label is filled from the store's localized price through the
                            // STORE_PREMIUM_UPGRADE format; this is the only place the button is
                            // enabled, so premiumProduct is set by the time it can be clicked.
                            Button premiumButton = (Button)findViewById(R.id.purchasePremium_button);
                            premiumButton.setText(getString(R.string.STORE_PREMIUM_UPGRADE, premiumProduct.getPrice()));
                            premiumButton.setEnabled(true);
                        }
                    });
                }
            }
        }
    };

    /**
     * Builds the popup, disables the purchase button, fetches the listener and only then starts
     * the billing load, so the query callback finds the button already disabled and the listener
     * ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the screens content and other parts
        setContentView(R.layout.get_premium_view);
        // The close button reports a cancel and leaves by the same path as the back button.
        findViewById(R.id.purchasePremium_closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Cancel getting premium
                if (eventListener != null) eventListener.cancelled();
                
                // Close the view
                closeActivity();
            }
        });
        
        // Apply a font to all labels
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        ((TextView)findViewById(R.id.purchasePremium_feature1_label)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.purchasePremium_feature2_label)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.purchasePremium_feature3_label)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.purchasePremium_feature4_label)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.purchasePremium_feature5_label)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.purchasePremium_getFreeBoosters)).setTypeface(titanOne);
        ((TextView)findViewById(R.id.purchasePremium_designAvatar)).setTypeface(titanOne);
        ((Button)findViewById(R.id.purchasePremium_button)).setTypeface(titanOne);
        ((Button)findViewById(R.id.purchasePremium_button)).setOnClickListener(new View.OnClickListener() {
            // The click always asks for the premium ID, which decides how purchaseItem treats the
            // finished purchase.
            @Override
            public void onClick(View v) {
               
                // Start purchasing premium
                purchaseItem("geoking_premium");
            }
        });
        ((Button)findViewById(R.id.purchasePremium_button)).setEnabled(false);
        
        // Get the event listener
        eventListener = ((GeoKing)getApplicationContext()).GetPremiumListener();
        
        // Load available purchases
        loadPurchase();
    }

    /**
     * Runs on every resume, including the return from the store's purchase screen, so the screen
     * view can be logged more than once per visit.
     */
    public void onResume(){
        super.onResume();
        
        // Log the screen view
        ((GeoKing)getApplicationContext()).sendScreen("Get premium ad");
    }
    
    /**
     * Music is started on every start of this screen.
     */
    public void onStart() {
        super.onStart();
        ((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

    public void onStop() {
        super.onStop();
        // Music stops unless closeActivity set the flag just before; resetting it afterwards means
        // only that one stop is skipped.
        if (GeoKing.keepMusicGoing == false){
            ((GeoKing)getApplicationContext()).stopBackgroundMusic();
        }
        GeoKing.keepMusicGoing = false;
    }
    
    /**
     * Setting keepMusicGoing before finish lets this activity's onStop leave the music playing
     * when the user leaves through close, back or a completed purchase.
     */
    private void closeActivity(){
        
        // Close the activity
        GeoKing.keepMusicGoing = true;
        finish();
        // Called right after finish so the close uses the top-to-bottom animation instead of the
        // default transition.
        overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
    }
    
    // Handles any on back button
    public void onBackPressed() {
        // Back is treated the same as the close button: a cancel is reported before closing.
        if (eventListener != null) eventListener.cancelled();
        closeActivity();
    }
    
    /**
     * Load available purchases from the store
     */
    private void loadPurchase(){
        
        // Setup a list of available prouducts in the play store
        skuList.clear();
        // Only the premium product is queried, so the consume loop and the price lookup see just
        // this ID.
        skuList.add("geoking_premium");
        
        // Load the google play billing library
        mHelper = new IabHelper(this, privateKey);
        // Setup runs asynchronously; the inventory query is started from its callback only after
        // setup succeeds, so premiumProduct cannot be set before billing is ready.
        mHelper.startSetup(new 
           IabHelper.OnIabSetupFinishedListener() {
               public void onIabSetupFinished(IabResult result) {
                  // On setup failure a toast shows the helper's message and the purchase button
                  // stays disabled.
                  if (!result.isSuccess()) {
                     // Notify the user if the play store couldn't be reached
                     runOnUiThread(new Runnable() {
                         public void run() {
                             Toast.makeText(GetPremiumActivity.this, "Billing is not supported on your device. " + result.getMessage(), Toast.LENGTH_LONG).show();
                         }
                     });
                  } else {
                      
                      // Query all available purchases from the play store to show them on the
                      // screen
                      mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
                  }
               }
        });
    }
    
    
    /**
     * Purchase an item from google play
     * @param purchasingItem  The item being purchased
     */
    private void purchaseItem(final String purchasingItem){
        
        // Any exception thrown while starting the purchase flow is caught by the outer catch, and
        // nothing is shown to the user.
        try{
            
            // Create a random number used for the request code and the developer payload sent
            // to google play
            Random random = new Random();
            // nextInt(1000) gives 0 to 999, so the request code is 1000 to 1999 and the payload is
            // the SKU, an underscore and the same number; for example 42 gives request code 1042
            // and payload "geoking_premium_42".
            final int randomNumber = random.nextInt(1000);
            // The listener below runs once the helper has processed the result that
            // onActivityResult hands to it.
            mHelper.launchPurchaseFlow(this, premiumProduct.getSku(), randomNumber + 1000, new
                IabHelper.OnIabPurchaseFinishedListener() {
                    
                    @SuppressLint("NewApi")
                    public void onIabPurchaseFinished(IabResult result,
                                         final Purchase purchase) {
                        
                        // On failure, just reload the play store data
                        if (result.isFailure()) {
                            // Reloading creates a new helper and queries again, which also re-runs
                            // the consumption of leftover consumables.
                            loadPurchase();
                        } else {
                            
                            // Consume the item unless it is non-consumable, otherwise mark it as purchased
                            ArrayList<String> nonConsumables = new ArrayList<String>();
                            // The item is marked as purchased locally before the server is
                            // contacted, and no later step undoes this, not even an error reply.
                            nonConsumables.add("geoking_premium");
                            nonConsumables.add("geoking_adfree");
                            if (nonConsumables.contains(purchasingItem) == false){
                                // Consumed items are not marked purchased, so they can be bought
                                // again; a null listener means the consume result is not checked.
                                mHelper.consumeAsync(purchase, null);
                            } else {
                                ((GeoKing)getApplicationContext()).setPurchased(purchasingItem);
                            }
                            
                            // Setup a call to our server to log the purchase
                            final Dictionary<String, String> params = new Hashtable<String, String>();
                            // The order ID, raw purchase JSON, purchase time, product ID,
                            // signature and screen name are sent under these short keys, with the
                            // checksum added as "s" below.
                            params.put("o", purchase.getOrderId());
                            params.put("oj", purchase.getOriginalJson());
                            params.put("t", "" + purchase.getPurchaseTime());
                            params.put("p", purchasingItem);
                            params.put("sig", purchase.getSignature());
                            params.put("l", "Get premium ad");
                            
                            // Create an additional checksum by hashing the purchase details together with the key
                            try{
                                // The receipt joins time, purchase JSON and order ID with the SHA1
                                // of the Base64 key, and "s" is the SHA1 of that receipt's Base64;
                                // for time 1000, JSON J and order O the hash input is Base64 of
                                // "1000JO" followed by the key hash. NO_WRAP keeps line breaks out
                                // of both hash inputs.
                                String receiptString = "" + purchase.getPurchaseTime() + purchase.getOriginalJson() + purchase.getOrderId() + GeoKing.SHA1(Base64.encodeToString(privateKey.getBytes(), Base64.NO_WRAP));
                                params.put("s", GeoKing.SHA1(Base64.encodeToString(receiptString.getBytes(), Base64.NO_WRAP)));
                            } catch (NoSuchAlgorithmException e) {
                                
                                // Notify the user if ANY of the steps fail
                                runOnUiThread(new Runnable() {
                                    // Either hashing exception shows the same non-cancelable error
                                    // and returns, so nothing is posted, although the item has
                                    // already been consumed or marked as purchased.
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumActivity.this);
                                        builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
                                               .setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
                                               .setCancelable(false)
                                               .setPositiveButton(getResources().getText(R.string.COMMON_OK),
                                                        new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialog, int id) {
                                               }
                                           });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                                // Returning here skips the server post and leaves the activity
                                // open.
                                return;
                            } catch (UnsupportedEncodingException e) {
                                
                                // Notify the user if ANY of the steps fail
                                runOnUiThread(new Runnable() {
                                    // Same error dialog as above, for the encoding failure.
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumActivity.this);
                                        builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
                                               .setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
                                               .setCancelable(false)
                                               .setPositiveButton(getResources().getText(R.string.COMMON_OK),
                                                        new DialogInterface.OnClickListener() {
                                                   public void onClick(DialogInterface dialog, int id) {
                                               }
                                           });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                                // As above, the server post is skipped.
                                return;
                            }
                            
                            // Do a post request  to our server
                            GeoKing.doPostRequestToEndpoint("log-purchase-android.php", params, new GeoKing.PostRequestCallback() {
                                @Override
                                public void requestCompleted(final String results) {
                                    // Any exception below, including a reply that is not valid
                                    // JSON, falls through to the generic error dialog.
                                    try{
                                        
                                        // Check the response for errors
                                        JSONObject responseObject = new JSONObject(results);
                                        // The reply counts as successful only when it has no
                                        // "error" key; its other contents are not checked.
                                        if (responseObject.has("error") == false){
                                        
                                            // Show the user that everything went fine
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                
                                                    // Notify the user
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumActivity.this);
                                                    // The dialog cannot be dismissed by cancelling, so
                                                    // OK is the only way on; that tap informs the
                                                    // listener and closes the activity.
                                                    builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_TITLE)
                                                           .setMessage(R.string.STORE_PURCHASE_COMPLETE_TEXT)
                                                           .setCancelable(false)
                                                           .setPositiveButton(getResources().getText(R.string.COMMON_OK),
                                                                    new DialogInterface.OnClickListener() {
                                                               public void onClick(DialogInterface dialog, int id) {
                                                                
                                                                // Inform the event listener and close the activity
                                                                if (eventListener != null) eventListener.purchased();
                                                                closeActivity();
                                                               }
                                                       });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                    
                                                    // Then log the event to tapstream
                                                    try {
                                                        // The Tapstream event is built from the purchase
                                                        // JSON, the product details JSON and the signature;
                                                        // a JSONException is ignored, so a failed event does
                                                        // not affect what the user sees.
                                                        Event event = new Event(purchase.getOriginalJson(), premiumProduct.mJson, purchase.getSignature());
                                                        Tapstream.getInstance().fireEvent(event);
                                                    } catch (JSONException e) {
                                                    }
                                                }
                                            });
                                        } else {
                                         
                                            // Notify the user if the response from our server wasn't OK
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // On an error reply the activity stays open and the
                                                    // listener is not told about the purchase.
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumActivity.this);
                                                    builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
                                                           .setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
                                                           .setCancelable(false)
                                                           .setPositiveButton(getResources().getText(R.string.COMMON_OK),
                                                                    new DialogInterface.OnClickListener() {
                                                               public void onClick(DialogInterface dialog, int id) {
                                                           }
                                                       });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        
                                        // Notify the user if ANY of the steps fail
                                        runOnUiThread(new Runnable() {
                                            // Shown for any failure while handling the reply; as
                                            // with a server error, the activity stays open.
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(GetPremiumActivity.this);
                                                builder.setTitle(R.string.STORE_PURCHASE_COMPLETE_ERROR_TITLE)
                                                       .setMessage(R.string.STORE_PURCHASE_COMPLETE_ERROR_TEXT)
                                                       .setCancelable(false)
                                                       .setPositiveButton(getResources().getText(R.string.COMMON_OK),
                                                                new DialogInterface.OnClickListener() {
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
                }, premiumProduct.getSku() + "_" + randomNumber);
        } catch (Exception e){}
    }

    /**
     * Results go to the billing helper first, and only results it does not claim reach the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the helper would never get the purchase result and the purchase
        // listener would never run.
        if (!handlePurchaseResponse(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Handle response from the play store upon purchasing an item
     * @param requestCode  The request code from the request
     * @param resultCode  The response code from the play store
     * @param data  Additional data like the purchase details
     * @return  Boolean indicating if the response was handled
     */
    public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
        // Before loadPurchase has run there is no helper, so false is returned and the result goes
        // to the superclass.
        if (mHelper == null) return false;
        // The helper returns true only when it handles the result, which completes the purchase
        // flow and calls its listener.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * An interface for listening to events from the get premium dialog
     */
    public interface GetPremiumListener {
        /**
         * Called only after the server reply counts as successful and the user taps OK on the
         * confirmation.
         */
        public abstract void purchased();
        /**
         * Called from the close button and the back button, just before the activity closes.
         */
        public abstract void cancelled();
    }
}
