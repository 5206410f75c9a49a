/* Stand-in for the Facebook Android SDK 3.x HttpMethod (the real SDK can't be had here). */
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
