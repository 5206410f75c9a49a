package com.bellemex.interfaces;

import com.bellemex.exception.ExceptionTypes;

/**
 * Class for managing the error callbacks of the ad space. The sender is the AdSpace, or the
 * internal task that met the error.
 */
public interface AdErrorEventListener {

	/**
	 * Called when the SDK fails to load, run or play an ad.
	 * 
	 * @param sender
	 * @param type
	 * @param message
	 * @param exception
	 */
	void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception exception);
}
