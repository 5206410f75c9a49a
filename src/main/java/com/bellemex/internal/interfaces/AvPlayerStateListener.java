/*
 * Notifications from a media player as playback of a given media type starts, stops or completes.
 */
package com.bellemex.internal.interfaces;

import com.bellemex.adspace.MediaType;

public interface AvPlayerStateListener {
	
	public void onMediaStarting(MediaType mediaType);	
	
	public void onMediaStopped(MediaType mediaType);
	
	public void onMediaCompleted(MediaType mediaType);

}
