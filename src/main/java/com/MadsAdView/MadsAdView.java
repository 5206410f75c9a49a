package com.MadsAdView;

import android.content.Context;

import com.evvario.mraid.adview.AdView;
import com.evvario.mraid.adview.MadsAdServerRequest;

/**
 * The SDK's public ad view: an AdView for one placement (the ad server's zone), asking the ad
 * server that the app's manifest names. The context should be the Activity that shows it.
 */
public class MadsAdView extends AdView {

	/**
	 * The attribute set is null, so this view is meant to be created in code, not inflated from a
	 * layout.
	 */
	public MadsAdView(Context context, String placementId) {
		super(context, null, placementId, new MadsAdServerRequest(context));
	}
}
