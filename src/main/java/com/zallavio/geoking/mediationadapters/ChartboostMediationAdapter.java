/*
 * An AdMob custom-event interstitial backed by ChartboostManager. A request is answered at once
 * from whether Chartboost already has a cached interstitial; it starts no fetch of its own and
 * relies on the manager's caching thread. Showing runs on the UI thread and maps Chartboost's
 * shown, closed and clicked events to AdMob's present, dismiss and leave-application callbacks.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class ChartboostMediationAdapter implements CustomEventInterstitial {

    private Activity activity;
    private CustomEventInterstitialListener interstitialListener;


    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener,
                                      Activity activity, String label, String serverParameter,
                                      MediationAdRequest mediationAdRequest, Object extra) {

        this.interstitialListener = listener;
        this.activity = activity;

        // Besides returning the shared manager, this reruns Chartboost's onStart with this
        // activity once the manager exists.
        ChartboostManager cbm = ChartboostManager.sharedChartboostManager(activity);

        if (cbm.hasAdReady()) {
            interstitialListener.onReceivedAd();
        } else {
            interstitialListener.onFailedToReceiveAd();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void showInterstitial() {

        // The ad is shown from the UI thread of the activity saved by the last request, so
        // showInterstitial needs a request to have run first.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChartboostManager cbm = ChartboostManager.sharedChartboostManager(activity);

                cbm.showAd(new ChartboostManager.ChartboostAdmobListener() {
                    @Override
                    public void adShown() {
                        interstitialListener.onPresentScreen();
                    }

                    @Override
                    public void adClosed() {
                        interstitialListener.onDismissScreen();
                    }

                    @Override
                    public void adClicked() {
                        // A click reports leaving the app and then a dismissal, because this path
                        // gives AdMob no separate close event.
                        interstitialListener.onLeaveApplication();
                        interstitialListener.onDismissScreen();
                    }
                });
            }
        });
    }

}
