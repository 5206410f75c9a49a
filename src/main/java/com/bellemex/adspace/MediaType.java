package com.bellemex.adspace;

/**
 * Signifies the type of media the AdSpace is currently using.
 */
public enum MediaType {
	/**
	 * Passed to AdMediaEventListener callbacks to tell audio media from video media.
	 */
	AUDIO, VIDEO
}
