/* Stand-in for the Nuance SpeechKit Android SDK 1.x SpeechError (the real SDK can't be had here). */
package com.nuance.nmdp.speechkit;

public interface SpeechError {

	public static final class Codes {
		public static final int ServerConnectionError = 1;
	}

	int getErrorCode();

	String getErrorDetail();
}
