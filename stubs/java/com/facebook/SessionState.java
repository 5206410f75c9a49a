/* Stand-in for the Facebook Android SDK 3.x SessionState (the real SDK can't be had here). */
package com.facebook;

/**
 * Fewer states than the SDK's SessionState has.
 */
public enum SessionState {
	OPENED,
	CLOSED
}
