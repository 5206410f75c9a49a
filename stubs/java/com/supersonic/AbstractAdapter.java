/* Stand-in for the Supersonic mediation SDK AbstractAdapter (the real SDK can't be had here). */
package com.supersonic;

import android.util.Log;

import com.supersonic.logger.SupersonicLogger;

/** Base of the network adapters: the provider's name, whether rewarded video is initialised, logging. */
public abstract class AbstractAdapter {

	private final String providerName;
	private boolean rvInitStatus;

	/**
	 * The provider URL is where the real SDK reaches the network; the stand-ins reach nothing.
	 */
	public AbstractAdapter(String providerName, String providerUrl) {
		this.providerName = providerName;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setRVInitStatus(boolean status) {
		rvInitStatus = status;
	}

	public void log(SupersonicLogger.SupersonicTag tag, String message, int level) {
		Log.println(level >= 3 ? Log.ERROR : Log.INFO, "Supersonic", tag + " " + message);
	}
}
