/* Stand-in for the AdColony Android SDK 2.x AdColonyAd (the real SDK can't be had here). */
package com.jirbo.adcolony;

/** An ad of one zone and how its attempt to play ended. */
public class AdColonyAd {

	final String zoneId;
	boolean shown;
	boolean canceled;
	boolean noFill;
	boolean skipped;

	AdColonyAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public boolean shown() {
		return shown;
	}

	public boolean canceled() {
		return canceled;
	}

	public boolean noFill() {
		return noFill;
	}

	public boolean isReady() {
		return AdColony.isReady(zoneId);
	}

	public boolean skipped() {
		return skipped;
	}
}
