/*
 * Shares one Supersonic interstitial listener across the app and tracks whether the SDK has
 * initialised and whether an ad is loaded. sharedManager fetches the SDK instance and creates the
 * single manager on the first call; the constructor registers that manager for SDK callbacks. A
 * successful init starts the first load, and each showAd clears the ready flag and asks for the
 * next ad.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.supersonic.sdk.InterstitialListener;
import com.supersonic.sdk.Supersonic;
import com.supersonic.sdk.SupersonicFactory;

public class SupersonicInterstitialManager implements InterstitialListener{
    
    private static Supersonic mSSAPublisher;
    private static SupersonicInterstitialManager manager;
    private boolean isInit;
    private boolean isAdLoaded;
    private CustomEventInterstitialListener listener;

    /**
     * The static SDK reference is set before the manager is built because the constructor
     * registers with it.
     */
    public static SupersonicInterstitialManager sharedManager(Activity activity) {
        mSSAPublisher = SupersonicFactory.getInstance();
        if (manager == null)
            manager = new SupersonicInterstitialManager(activity);
        return (SupersonicInterstitialManager)manager;
    }
    
    public void setListener(CustomEventInterstitialListener listener) {

        this.listener = listener;
    }

    public SupersonicInterstitialManager(Activity activity) {
        mSSAPublisher.setInterstitialListener(this);
    }

    public boolean isAdReady() {
        return isAdLoaded;
    }

    public void loadNewAd() {

        // Before init succeeds this does nothing; the first load then comes from
        // onInterstitialInitSuccess.
        if (isInit)
            mSSAPublisher.loadInterstitial();
    }

    public void showAd() {

        mSSAPublisher.showInterstitial();
        isAdLoaded = false;
        loadNewAd();
    }

    @Override
    public void onInterstitialInitSuccess() {

        isInit = true;
        
        // The first load runs on a new thread after a one-second sleep, and an interruption just
        // skips the wait.
        new Thread(new Runnable()
        {
            public void run()
            {
                try {Thread.sleep(1000);} catch(InterruptedException e) {}
                mSSAPublisher.loadInterstitial();
            }
        }).start();
        
    }

    @Override
    public void onInterstitialInitFail(String error) {

        isInit = false;
    }
            
    @Override
    public void onInterstitialAdClosed() {

        if (listener != null)
            listener.onDismissScreen();
    }
        
    @Override
    public void onInterstitialLoadSuccess() {

        isAdLoaded = true;
    }
    
    @Override
    public void onInterstitialLoadFail(String error){

        isAdLoaded = false;
    }
    
}
