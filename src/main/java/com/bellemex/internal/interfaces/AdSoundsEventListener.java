package com.bellemex.internal.interfaces;

import com.bellemex.AdSpace;

/**
 * Asked what the ad space should do once an ad has ended.
 */
public interface AdSoundsEventListener {

	/**
	 * adSpace is the space whose ad has just ended.
	 */
	public void onPerformAdEndAction(AdSpace adSpace);

}
