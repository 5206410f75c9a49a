package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.PrefetchStatus;

/**
 * Class for receiving status callbacks for the Ad.
 */
public interface AdEventListener {

  /**
   * Called when the Ad has been successfully loaded.
   *
   * @param adSpace The adSpace that loaded the ad.
   */
  void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType);

  /**
   * Called when the Ad is presenting.
   *
   * @param adSpace The adSpace that is presenting the ad.
   */
  void onAdPresenting(AdSpace adSpace, boolean interstitial, AdInfo.AdType adType);

  /**
   * Called when the Ad has completed the presentation.
   *
   * @param adSpace The adSpace that presented the ad.
   */
  void onAdPresented(AdSpace adSpace, boolean interstitial, AdInfo.AdType adType);

  /**
   * Called when the Ad is dismissing, i.e. it is about to return to its collapsed state.
   *
   * @param adSpace The adSpace that is dismissing the ad.
   */
  void onAdDismissing(AdSpace adSpace, boolean fullscreen, AdInfo.AdType adType);

  /**
   * Called when the Ad has completed dismissing.
   *
   * @param adSpace The adSpace that dismissed the ad.
   */
  void onAdDismissed(AdSpace adSpace, boolean fullscreen, AdInfo.AdType adType);

  /**
   * Called when the Ad is closing on a full size Ad object
   *
   * @param adSpace
   */
  void onAdClosing(AdSpace adSpace, AdInfo.AdType adType);

  /**
   * Called when the ad is closed a full size ad object
   *
   * @param adSpace
   */
  void onAdClosed(AdSpace adSpace, AdInfo.AdType adType);

  /**
   * Called when no Ad has been received due to the absence of an Ad.
   *
   * @param adSpace
   */
  void onNoAdRecieved(AdSpace adSpace);

  /**
   * Called when an Ad has been prefetched
   *
   * @param adSpace
   * @param prefetchStatus
   */
  void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus);

  /**
   * Called when the Ad has triggered load, and is making the request.
   *
   * @param adSpace
   */
  void onAdLoading(AdSpace adSpace);
}
