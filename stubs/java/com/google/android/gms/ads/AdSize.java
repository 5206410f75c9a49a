/* Stand-in for the Google Play services ads AdSize (the real SDK can't be had here). */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
