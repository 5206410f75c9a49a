/* Stand-in for the AdColony Android SDK 2.x AdColonyAdAvailabilityListener (the real SDK can't be had here). */
package com.jirbo.adcolony;

/** Told, on the main looper, when a zone has an ad ready or no longer has one. */
public interface AdColonyAdAvailabilityListener {

	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
