/* Stand-in for the Google Play services ads AdView (the real SDK can't be had here). */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner view. No banners are served here, so it loads nothing and stays empty. */
public final class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}
}
