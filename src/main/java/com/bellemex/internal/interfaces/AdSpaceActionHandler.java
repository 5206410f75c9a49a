package com.bellemex.internal.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.adspace.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;

/**
 * Receives ad lifecycle events: loading, loaded, no ad, errors, running an ad and prefetch status.
 */
public interface AdSpaceActionHandler {
	
	public void onAdLoading();
	public void onAdLoaded(AdInfo.AdType adType);
	public void onNoAd();
	public void onErrorRaised(Object sender, ExceptionTypes eType, String message, Exception exception);
	public void onRunAd(final AdInfo adInfo);
	public void onPrefetchAd(PrefetchStatus prefetchStatus);

}
