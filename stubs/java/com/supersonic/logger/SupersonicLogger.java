/* Stand-in for the Supersonic mediation SDK SupersonicLogger (the real SDK can't be had here). */
package com.supersonic.logger;

import android.util.Log;

/** The SDK's log. */
public class SupersonicLogger {

	public enum SupersonicTag {
		ADAPTER_API, ADAPTER_CALLBACK, NATIVE
	}

	public void logException(SupersonicTag tag, String message, Throwable e) {
		Log.e("Supersonic", tag + " " + message, e);
	}
}
