/*
 * A house entry in the AdMob interstitial chain that offers the premium purchase instead of a
 * network ad. A request succeeds only for users who are not premium, so premium users fall through
 * to other networks or get no ad. Showing reports the screen as presented, then runs the
 * application's purchase flow. It reports a dismissal whether the purchase completes or is
 * cancelled.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.geoking.activities.GetPremiumActivity;
import com.zallavio.geoking.application.GeoKing;

public class GetPremiumMediationAdapter implements CustomEventInterstitial {

    private Activity activity;
    private CustomEventInterstitialListener interstitialListener;


    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener,
                                      Activity activity, String label, String serverParameter,
                                      MediationAdRequest mediationAdRequest, Object extra) {

        this.interstitialListener = listener;
        this.activity = activity;

        GeoKing geoKing = (GeoKing)activity.getApplicationContext();

        // Answered at once from the application's premium flag, with no loading step.
        if (!geoKing.isPremium()) {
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

        GeoKing geoKing = (GeoKing)this.activity.getApplicationContext();
        // Presentation is reported before the purchase flow starts, so AdMob treats the purchase
        // screen as the ad.
        interstitialListener.onPresentScreen();

        // Both outcomes end in the same dismissal; the adapter tells AdMob nothing about whether a
        // purchase happened.
        geoKing.PurchasePremium(this.activity, new GetPremiumActivity.GetPremiumListener() {
            @Override
            public void purchased() {
                interstitialListener.onDismissScreen();
            }

            @Override
            public void cancelled() {
                interstitialListener.onDismissScreen();
            }
        });
    }

}
