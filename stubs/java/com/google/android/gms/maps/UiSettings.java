/* Stand-in for the Google Play services maps UiSettings (the real SDK can't be had here). */
package com.google.android.gms.maps;

/**
 * The map's gesture and control settings. This map has neither gestures nor on-screen controls
 * (it takes taps only), so there is nothing for them to turn off.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}
}
