/*
 * Adapts a TapForTap interstitial to the mediation interface. requestInterstitialAd stores the
 * mediation listener, creates the interstitial with a callback object and starts loading. Each
 * TapForTap event is forwarded to the matching mediation call, with a tap reported as leaving the
 * application. showInterstitial later displays the loaded ad.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.tapfortap.Interstitial;

public class TapForTapMediationAdapter implements CustomEventInterstitial{

    private Interstitial interstitial;
    private CustomEventInterstitialListener interstitialListener;

    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener customEventInterstitialListener,
            Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {

        // Stored before create because the callbacks read this field, not a local copy.
        interstitialListener = customEventInterstitialListener;
        interstitial = Interstitial.create(activity, new Interstitial.InterstitialListener() {

            @Override
            public void interstitialOnReceive(Interstitial interstitial) {
                
                interstitialListener.onReceivedAd();
            }

            @Override
            public void interstitialOnFail(Interstitial interstitial, String reason, Throwable throwable) {

                interstitialListener.onFailedToReceiveAd();  
                
            }

            
            @Override
            public void interstitialOnShow(Interstitial shownInterstitial) {

                interstitialListener.onPresentScreen();
                
            }
            
            @Override
            public void interstitialOnTap(Interstitial tappedInterstitial) {

                interstitialListener.onLeaveApplication();
                
            }
            
            @Override
            public void interstitialOnDismiss(Interstitial dismissedInterstitial) {

                interstitialListener.onDismissScreen();
            }
        });
        // Loading starts right away, so a fill or a failure arrives later through the callbacks
        // above.
        interstitial.load();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void showInterstitial() {

        // Needs requestInterstitialAd to have run, since that is what creates the interstitial.
        interstitial.show();
    }
}
