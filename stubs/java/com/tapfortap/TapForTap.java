/* Stand-in for the Tap for Tap Android SDK TapForTap (the real SDK can't be had here). */
package com.tapfortap;

import android.content.Context;

/** The SDK's set-up: an Interstitial loads only once initialize has been called. */
public class TapForTap {

	static String apiKey;

	public static void initialize(Context context, String apiKey) {
		TapForTap.apiKey = apiKey;
	}
}
