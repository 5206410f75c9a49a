/*
 * An AdMob custom-event interstitial backed by a Facebook InterstitialAd. Each request builds a
 * new ad, using serverParameter as the placement id, and starts loading it. The ad's listener
 * callbacks map directly to AdMob's received, failed, present, dismiss and leave-application
 * events. Showing and destroying act on the ad from the latest request.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class FacebookInterstitialAdapter implements CustomEventInterstitial, InterstitialAdListener {

    private InterstitialAd interstitialAd;
    private Activity activity;
    private CustomEventInterstitialListener interstitialListener;

    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener,
                                      Activity activity, String label, String serverParameter,
                                      MediationAdRequest mediationAdRequest, Object extra) {

        this.interstitialListener = listener;


        this.activity = activity;

        // The server parameter set up in mediation is used as the Facebook placement id.
        interstitialAd = new InterstitialAd(activity, serverParameter);
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void destroy() {
        // The null check covers destroy being called before any request.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public void showInterstitial() {

        // requestInterstitialAd must have run first, or interstitialAd is null here.
        interstitialAd.show();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        interstitialListener.onFailedToReceiveAd();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        interstitialListener.onReceivedAd();
    }


    @Override
    public void onAdClicked(Ad ad) {
        // A click only reports leaving the app; the dismissal arrives separately through
        // onInterstitialDismissed.
        interstitialListener.onLeaveApplication();
    }


    @Override
    public void onInterstitialDismissed(Ad ad) {
        interstitialListener.onDismissScreen();
    }


    @Override
    public void onInterstitialDisplayed(Ad ad) {
        interstitialListener.onPresentScreen();
    }
}
