/*
 * An AdMob custom-event interstitial backed by SupersonicInterstitialManager. A request succeeds
 * at once when the manager already has an ad ready. Otherwise it asks the manager to load one,
 * waits two seconds on a background thread, and then reports received or failed on the UI thread
 * from a single readiness check. Showing gives the manager this adapter's AdMob listener, shows
 * the ad and then reports the presentation.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.supersonicads.sdk.SSAPublisher;

public class SupersonicInterstitalAdapter implements CustomEventInterstitial {

    private Activity activity;
    private CustomEventInterstitialListener interstitialListener;
    private SSAPublisher mSSAPublisher;


    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener,
                                      final Activity activity, String label, String serverParameter,
                                      MediationAdRequest mediationAdRequest, Object extra) {

        this.interstitialListener = listener;

        this.activity = activity;

        // The manager is fetched through sharedManager with the request's activity each time it is
        // used.
        if (SupersonicInterstitialManager.sharedManager(activity).isAdReady()) {
            interstitialListener.onReceivedAd();
        } else {
            SupersonicInterstitialManager.sharedManager(activity).loadNewAd();

            // Readiness is checked only once, after 2000 ms; an ad that becomes ready later is not
            // reported for this request, though it can satisfy the next one.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    // The result is delivered on the activity's UI thread; an interruption only
                    // shortens the wait.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (SupersonicInterstitialManager.sharedManager(activity).isAdReady()) {
                                interstitialListener.onReceivedAd();
                            } else {
                                interstitialListener.onFailedToReceiveAd();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void showInterstitial() {
        // Dismissal is reported when the ad itself closes, to the adapter that showed last.
        SupersonicInterstitialManager.sharedManager(activity).setListener(interstitialListener);
        SupersonicInterstitialManager.sharedManager(activity).showAd();

        // Presentation is reported after showAd returns, not from a callback of the ad itself.
        interstitialListener.onPresentScreen();
    }
}
