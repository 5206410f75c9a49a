/*
 * Presents a Supersonic rewarded video through the mediation interstitial interface, using the
 * shared rewarded video manager. A request reports a fill at once if the SDK already has a video
 * available and a failure otherwise; nothing is loaded here.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class SupersonicMediationAdapter implements CustomEventInterstitial,
        SupersonicRewardedVideoManager.SupersonicRewardedVideoManagerListener {

    private SupersonicRewardedVideoManager mSSARewardedVideoManager;
    private CustomEventInterstitialListener interstitialListener;
    private Activity activity;
    
    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener customEventInterstitialListener,
            Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {

        this.activity = activity;
        interstitialListener = customEventInterstitialListener;
        mSSARewardedVideoManager = SupersonicRewardedVideoManager.sharedManager(activity);
        
        if (mSSARewardedVideoManager.isAdReady())
            interstitialListener.onReceivedAd();
        else
            interstitialListener.onFailedToReceiveAd();
    }
    
    @Override
    public void destroy() { }

    @Override
    public void showInterstitial() {

        // The manager is one shared object, so this adapter becomes its listener just before
        // showing. Open and close events then reach the mediation listener stored by this
        // adapter's request.
        mSSARewardedVideoManager.setListener(this);
        mSSARewardedVideoManager.showAd();
    }
    
    @Override
    public void onAdOpened() {
        
        interstitialListener.onPresentScreen();
    }

    @Override
    public void onAdClosed() {

        interstitialListener.onDismissScreen();
    }
    
}
