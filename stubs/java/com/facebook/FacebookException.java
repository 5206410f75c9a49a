/* Stand-in for the Facebook Android SDK 3.x FacebookException (the real SDK can't be had here). */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
