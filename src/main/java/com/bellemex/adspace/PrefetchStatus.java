package com.bellemex.adspace;

/**
 * Possible states of the PrefetchAd callback.
 */
public enum PrefetchStatus {
	/**
	 * Reported through AdEventListener.onPrefetchAd after an ad has been prefetched.
	 */
	NO_MEDIA, MEDIA_CACHED, MEDIA_NOT_CACHED
}
