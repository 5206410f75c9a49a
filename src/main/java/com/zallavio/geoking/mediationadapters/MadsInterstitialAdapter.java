/*
 * An AdMob custom-event interstitial that builds a MadsAdView inside a full-screen black
 * container. When the ad finishes downloading, it reports the ad as received. Then, after a 500 ms
 * background wait, it attaches the container to the activity's rootLayout, hides the action bar
 * and posts the adding of a close button. Pressing close reports a dismissal, removes the
 * container and shows the action bar again. The ad therefore appears as soon as it loads, and
 * showInterstitial only reports the presentation. The activity must be an ActionBarActivity whose
 * layout has a RelativeLayout with id rootLayout.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.evvario.mraid.adview.AdViewCore;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.geoking.R;

public class MadsInterstitialAdapter implements CustomEventInterstitial {

    private ActionBarActivity activity;
    private com.MadsAdView.MadsAdView adView;
    private CustomEventInterstitialListener interstitialListener;
    /**
     * Created when the adapter is constructed and bound to the looper of the thread that creates
     * the adapter.
     */
    private Handler mHandler = new Handler();
    private RelativeLayout container;


    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener,
                                      Activity _activity, String label, String serverParameter,
                                      MediationAdRequest mediationAdRequest, Object extra) {

        this.interstitialListener = listener;
        // Throws ClassCastException unless the host is an ActionBarActivity, which is needed to
        // hide and show the support action bar.
        this.activity = (ActionBarActivity)_activity;

        // Only the first comma-separated part is the placement id
        String placementId = serverParameter;
        // For example "p1,p2" gives "p1", and a value with no comma is used whole.
        if (serverParameter.contains(",")) {
            String[] components = serverParameter.split((","));
            placementId = components[0];
        }

        adView = new com.MadsAdView.MadsAdView(activity, placementId);

        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setInternalBrowser(false);
        adView.setEnableExpandInActivity(false);
        adView.setContentAlignment(true);
        adView.setMadsAdType("interstitial");

        // Looked up now and captured by the callbacks below, so the container is added to and
        // removed from this same layout.
        final RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.rootLayout);

        // A full-screen black holder for the ad view and, later, the close button; it is what gets
        // added to and removed from the root layout.
        this.container = new RelativeLayout(this.activity);
        container.setBackgroundColor(Color.BLACK);

        LayoutParams adLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(adLp);

        container.addView(adView);

        final Button closeButton = new Button(activity);

        closeButton.setBackgroundDrawable(activity.getResources().getDrawable(
                R.drawable.purchase_premium_close_button));

        LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Pins the close button to the top-right corner of the container.
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton.setLayoutParams(lp);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismissal is reported before the container is removed and the action bar is
                // restored.
                interstitialListener.onDismissScreen();

                layout.removeView(container);
                MadsInterstitialAdapter.this.activity.getSupportActionBar().show();
            }
        });

        adView.setOnAdDownload(new com.evvario.mraid.adview.AdViewCore.OnAdDownload() {
            @Override
            public void begin(AdViewCore view) {
            }

            @Override
            public void end(AdViewCore view) {



                // Received is reported as soon as the download ends, before anything is on screen,
                // and the container is attached below whether or not AdMob ever calls
                // showInterstitial.
                interstitialListener.onReceivedAd();

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Waits half a second on a background thread before attaching the
                            // container; an interruption only shortens the wait.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        // View changes must run on the UI thread, so the attach goes back through
                        // the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.getSupportActionBar().hide();

                                layout.addView(MadsInterstitialAdapter.this.container);

                                // Posting adds the close button in a later message, after the
                                // container is attached; being added last, it is drawn above the
                                // ad view.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        MadsInterstitialAdapter.this.container.addView(closeButton);
                                    }
                                });
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void error(AdViewCore view, String reason) {
                // Both a load error and an empty fill report a failure, so mediation can move on
                // to the next network.
                interstitialListener.onFailedToReceiveAd();
            }

            @Override
            public void noad(AdViewCore view) {
                interstitialListener.onFailedToReceiveAd();
            }
        });

        // Starts the load; the download callbacks above must already be set before this call.
        adView.update();

    }

    @Override
    public void showInterstitial() {
        // Only tells AdMob that the ad is showing, because the view is attached by the download
        // callback.
        this.interstitialListener.onPresentScreen();
    }

    @Override
    public void destroy() {

    }

}
