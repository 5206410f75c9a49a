/*
 * Holds the Chartboost SDK for the whole process. The first use initialises the SDK, registers
 * this object as its delegate and starts a background thread. That thread checks every 30 seconds
 * and asks for an interstitial to be cached whenever none is. Mediation adapters call hasAdReady
 * to answer ad requests and showAd to display an ad. The SDK's interstitial callbacks go to the
 * listener passed to the last showAd that found an ad. All more-apps callbacks either decline or
 * do nothing.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class ChartboostManager implements ChartboostDelegate {

    /**
     * A public static field that shares its name with the factory method below; Java allows this
     * because fields and methods have separate namespaces.
     */
    public static ChartboostManager sharedChartboostManager;
    private ChartboostAdmobListener admobListener;
    private Thread adThread;

    /**
     * The first call builds the manager, and the constructor already calls onStart. Later calls
     * only rerun onStart with the given activity, so the SDK follows the current activity.
     */
    public static ChartboostManager sharedChartboostManager ( Activity activity ) {
        if (sharedChartboostManager == null) {
            sharedChartboostManager = new ChartboostManager(activity);
        } else {
            Chartboost cb = Chartboost.sharedChartboost();
            cb.onStart(activity);
        }

        return sharedChartboostManager;
    }

    public ChartboostManager ( Activity activity ) {

        // The order matters: the SDK is created and started and the delegate is set before the
        // session starts and before the caching thread first asks for an ad.
        Chartboost cb = Chartboost.sharedChartboost();
        cb.onCreate(activity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE",
                null);
        cb.onStart(activity);
        cb.setDelegate(this);
        cb.startSession();

        refreshInterstitial();
    }

    public boolean hasAdReady() {

        Chartboost cb = Chartboost.sharedChartboost();

        return cb.hasCachedInterstitial();
    }

    /**
     * The listener is replaced only when a cached ad exists; otherwise nothing is shown and the
     * caller gets no callback at all.
     */
    public void showAd(ChartboostAdmobListener listener) {

        Chartboost cb = Chartboost.sharedChartboost();

        if (cb.hasCachedInterstitial()) {
            admobListener = listener;
            cb.showInterstitial();
        }
    }

    private void refreshInterstitial() {

        // The loop ends only on interruption, and adThread is private and never interrupted here,
        // so the thread keeps polling for as long as the process lives.
        adThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while ( true ) {
                        Chartboost cb = Chartboost.sharedChartboost();
                        if ( ! cb.hasCachedInterstitial() ) {
                            cb.cacheInterstitial();
                        }
                        // Waits 30 seconds between checks, so a used ad is replaced within about
                        // half a minute.
                        Thread.sleep(30000);
                    }
                } catch (InterruptedException e) {
                }
            }
        });

        adThread.start();
    }

    @Override
    public boolean shouldRequestInterstitial(String location) {
        return true;
    }

    @Override
    public boolean shouldDisplayInterstitial(String location) {
        return true;
    }

    @Override
    public void didCacheInterstitial(String location) {
    }

    @Override
    public void didFailToLoadInterstitial(String location) {
    }

    @Override
    public void didDismissInterstitial(String location) {
        // Dismiss and close both report adClosed, so the listener may hear adClosed twice for one
        // ad if the SDK fires both.
        if ( admobListener != null ) {
            admobListener.adClosed();
        }
    }

    @Override
    public void didCloseInterstitial(String location) {
        if ( admobListener != null ) {
            admobListener.adClosed();
        }
    }

    @Override
    public void didClickInterstitial(String location) {
        if ( admobListener != null ) {
            admobListener.adClicked();
        }
    }

    @Override
    public void didShowInterstitial(String location) {
        if ( admobListener != null ) {
            admobListener.adShown();
        }
    }

    @Override
    public void didCacheMoreApps() {
    }

    @Override
    public void didFailToLoadUrl(String location) {
    }
    @Override
    public boolean shouldDisplayMoreApps() {
        return false;
    }

    @Override
    public boolean shouldRequestMoreApps() {
        return false;
    }
    @Override
    public void didFailToLoadMoreApps() {
    }

    @Override
    public void didCloseMoreApps() {
    }

    @Override
    public void didDismissMoreApps() {
    }

    @Override
    public void didClickMoreApps() {
    }

    @Override
    public void didShowMoreApps() {
    }

    @Override
    public boolean shouldDisplayLoadingViewForMoreApps() {
        return false;
    }

    /**
     * Lets interstitials be requested even in the app's first session.
     */
    @Override
    public boolean shouldRequestInterstitialsInFirstSession() {
        return true;
    }

    /**
     * Callbacks that an adapter receives while an ad it asked for is on screen.
     */
    public interface ChartboostAdmobListener {
        public void adShown();
        public void adClosed();
        public void adClicked();
    }
}
