package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

/**
 * Plays a cached Vungle ad. A server parameter of exactly "Incentivized" selects rewarded mode.
 */
public class VungleMediationAdapter implements CustomEventInterstitial, EventListener{

    boolean incetivized = false;
    private Activity activity;
    private CustomEventInterstitialListener interstitialListener;
    
    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener customEventInterstitialListener,
            Activity activity, String label, String serverParamater, MediationAdRequest mediationAdRequest, Object something) {
        
        this.activity = activity;
        interstitialListener = customEventInterstitialListener;
        
        // Case-sensitive match. A null server parameter throws here.
        if (serverParamater.equals("Incentivized")) {
            incetivized = true;
        } else {
            incetivized = false;
        }
        
        // Nothing is fetched here. Readiness is only whether Vungle already has an ad cached.
        if (VunglePub.getInstance().isCachedAdAvailable())
            interstitialListener.onReceivedAd();
        else
            interstitialListener.onFailedToReceiveAd();
        
    }

    @Override
    public void destroy() {

        // Pauses the shared Vungle SDK.
        VunglePub.getInstance().onPause();
    }

    /**
     * If no ad is cached by show time, nothing plays and no callback fires.
     */
    @Override
    public void showInterstitial() {
     // First, fetch the configuration settings we plan to override.
        if (VunglePub.getInstance().isCachedAdAvailable()) {
            AdConfig overridden = VunglePub.getInstance().getGlobalAdConfig();
            
            // Then override the settings as desired.
            // We have to cast our application context to GeoKing in order to access the
            // preference setting (i.e. sound on or off)
            GeoKing geoKing = (GeoKing)activity.getApplicationContext();
            overridden.setSoundEnabled(geoKing.getSoundsOn());
            
            // Now we need to associate our listener with Vungle. It will listen for
            // events like ad start and ad end.
            VunglePub.getInstance().setEventListener(this);
            
            // Finally, we launch the video ad with the supplied configuration settings.
            if (ZallavioInstallation.getCurrentInstallation() != null && incetivized)
                overridden.setIncentivized(true);
            else
                overridden.setIncentivized(false);
            
            // The user id is set whenever an installation exists, even when the play is not
            // incentivized.
            if (ZallavioInstallation.getCurrentInstallation() != null)
                overridden.setIncentivizedUserId(ZallavioInstallation.getCurrentInstallation().getInstallationId());
            VunglePub.getInstance().playAd(overridden);
        }
    }

    @Override
    public void onAdEnd(boolean wasSuccessfulView) {

        interstitialListener.onDismissScreen();

        // Detached after the ad ends, so later Vungle events no longer reach this adapter's
        // listener.
        VunglePub.getInstance().setEventListener(null);
    }

    @Override
    public void onAdStart() {

        interstitialListener.onPresentScreen();
    }

    @Override
    public void onAdUnavailable(String reason) {
        
    }

    @Override
    public void onCachedAdAvailable() {
        
    }

    @Override
    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        
    }
}
