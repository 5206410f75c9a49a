/* Stand-in for the legacy AdMob mediation CustomEvent (the real SDK can't be had here). */
package com.google.ads.mediation.customevent;

public interface CustomEvent {

	/** Called when the mediation layer is done with the event. */
	void destroy();
}
