/*
 * Shows an HTML ad, fetched by POST from the URL given as the server parameter, in a WebView laid
 * over the activity's root layout. The request builds a dimmed, clickable overlay and starts the
 * fetch. handleResults either fills the overlay with a WebView and a close button and reports a
 * fill, or reports a failure when the response says no ad was found. showInterstitial hides the
 * action bar and adds the overlay. A tap on the overlay or on the close button reports dismissal,
 * shows the action bar again and removes the overlay.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;

public class WebViewMediationAdapter implements CustomEventInterstitial {

    private String TAG = "GeoKing";
    private CustomEventInterstitialListener interstitialListener;
    private RelativeLayout overlay;
    private RelativeLayout layout;
    Activity activity;

    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener customEventInterstitialListener,
            final Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest,
            Object something) {

        interstitialListener = customEventInterstitialListener;
        this.activity = activity;

        // Fetch the base layout
        layout = (RelativeLayout) activity.findViewById(R.id.rootLayout);

        // We'll use this transparent layer to moderate clicks outside the webview
        overlay = new RelativeLayout(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);
        overlay.setClickable(true);
        // 0xBB000000 is ARGB black with alpha 0xBB (187 of 255), so about 27% of the screen behind
        // shows through.
        overlay.setBackgroundColor(0xBB000000);
        // Taps that reach the overlay itself dismiss the ad in the same three steps as the close
        // button, in a different order.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interstitialListener.onDismissScreen();
                activity.getActionBar().show();
                layout.removeView(overlay);
            }
        });

        // The whole response body goes to handleResults, and the ad only counts as received once
        // that runs.
        GeoKing.doExternalPostRequestToEndpoint(serverParameter, null, new GeoKing.PostRequestCallback() {

            @Override
            public void requestCompleted(String results) {

                handleResults(results);
            }
        });

    }

    @Override
    public void showInterstitial() {
        // Let's hide the action bar
        activity.getActionBar().hide();
        // The overlay already holds the WebView and close button if handleResults found an ad.
        layout.addView(overlay);
    }

    @Override
    public void destroy() {
    }

    private void handleResults(String result) {

        // A response containing "No ad found" anywhere is a failed fill; any other response is
        // loaded as the ad's HTML.
        if (!result.contains("No ad found")) {
            // Let's create a webview to host the returned html content
            WebView webview = new WebView(activity);

            // In order to display javascript (ads tend to be littered with this), we need to enable javascript on the
            // webview
            webview.getSettings().setJavaScriptEnabled(true);

            // Reports load errors and opens tapped links in an external browser
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    
                    // A page load error is reported as a failed fill, possibly after the fill has
                    // already been reported below.
                    interstitialListener.onFailedToReceiveAd();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    
                    // Every navigation counts as leaving the app, and it is reported before the
                    // URL is checked.
                    interstitialListener.onLeaveApplication();
                    
                    if (url == null) {
                        return false;
                    }

                    // http and https links open outside the app through ACTION_VIEW and return
                    // true, so the WebView does not load them. Other schemes, and null, return
                    // false and the WebView loads them itself.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    return false;
                }
            });

            webview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            // Load the actual ad html content
            webview.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);

            overlay.addView(webview);

            // Close button that removes the overlay
            Button closeButton = new Button(activity);
            closeButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.purchase_premium_close_button));
            RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.setLayoutParams(closeButtonLp);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    interstitialListener.onDismissScreen();
                    layout.removeView(overlay);
                    activity.getActionBar().show();
                }
            });
            // Added after the WebView so that the button is drawn on top of it in the top-right
            // corner.
            overlay.addView(closeButton);

            // The fill is reported as soon as the views are built, without waiting for the page to
            // finish loading.
            interstitialListener.onReceivedAd();

        } else {
            interstitialListener.onFailedToReceiveAd();
        }
    }
}
