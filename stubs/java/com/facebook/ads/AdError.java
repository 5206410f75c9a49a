/* Stand-in for the Facebook Audience Network SDK AdError (the real SDK can't be had here). */
package com.facebook.ads;

/** Why an ad failed to load. */
public class AdError {

	private final int errorCode;
	private final String errorMessage;

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return errorCode + ": " + errorMessage;
	}
}
