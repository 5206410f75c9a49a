/*
 * Wraps the Supersonic rewarded video SDK in one shared object that registers itself as the SDK's
 * rewarded video listener. sharedManager refreshes the SDK instance and builds the manager on
 * first use; adapters then ask isAdReady, set themselves as listener and call showAd. Of the SDK
 * callbacks, only open and close are forwarded, and only when a listener has been set.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.supersonic.sdk.RewardedVideoListener;
import com.supersonic.sdk.Supersonic;
import com.supersonic.sdk.SupersonicFactory;

public class SupersonicRewardedVideoManager implements RewardedVideoListener{
    
    private static Supersonic mSSAPublisher;
    private static SupersonicRewardedVideoManager manager;
    
    private boolean isInit;
    private boolean isAdLoaded;
    private Activity activity;
    private SupersonicRewardedVideoManagerListener listener;

    
    /**
     * The static SDK field is assigned before the constructor runs because the constructor
     * registers with it.
     */
    public static SupersonicRewardedVideoManager sharedManager(Activity activity) {
        mSSAPublisher = SupersonicFactory.getInstance();
        if (manager == null)
            manager = new SupersonicRewardedVideoManager(activity);
        return (SupersonicRewardedVideoManager)manager;
    }

    public void setListener(SupersonicRewardedVideoManagerListener listener) {

        this.listener = listener;
    }

    public SupersonicRewardedVideoManager(Activity gotActivity) {
        
        activity = gotActivity;
        mSSAPublisher.setRewardedVideoListener(this);
    }
    
    public boolean isAdReady() {
        
        // Readiness comes straight from the SDK, not from the isAdLoaded flag.
        return mSSAPublisher.isRewardedVideoAvailable();
    }


    public void showAd() {
        
        mSSAPublisher.showRewardedVideo();
    }

    @Override
    public void onRewardedVideoInitSuccess() {
        
        isInit = true;
    }

    @Override
    public void onRewardedVideoInitFail(String error) {

        isInit = false;
        isAdLoaded = false;
    }

    @Override
    public void onAdOpened() {
        
        if (listener != null)
            listener.onAdOpened();
    }

    @Override
    public void onAdClosed() {

        if (listener != null)
            listener.onAdClosed();

    }
    
    @Override
    public void onAdRewarded(int amount) { }
    
    @Override
    public void onVideoStart() { }
    
    @Override
    public void onVideoEnd() { }
    
    @Override
    public void onVideoAvailabilityChanged(boolean available) {

        this.isAdLoaded = available;
    }

    /**
     * Implemented by adapters that need to know when a shown video opens and closes.
     */
    public interface SupersonicRewardedVideoManagerListener {
        
        void onAdOpened();
        void onAdClosed();
    }


}
