/*
 * Adapts AvPlayerStateListener events to an AdMediaEventListener, forwarding each media start,
 * completion and stop together with the AdSpace given at construction. The listener is called
 * without a null check, so it must be non-null before the first event.
 */
package com.bellemex.internal.views.avrpc;

import com.bellemex.AdSpace;
import com.bellemex.adspace.MediaType;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.interfaces.AvPlayerStateListener;

public class AvPlayerStateHandler implements AvPlayerStateListener {

	private AdMediaEventListener adEventListener; 
	private AdSpace adSpace;

	public AvPlayerStateHandler(AdMediaEventListener adEventListener,AdSpace adSpace) {
		this.adEventListener = adEventListener;
		this.adSpace = adSpace;
	}

	@Override
	public void onMediaStarting(MediaType media) {
		adEventListener.onMediaStarting(adSpace, media);
	}

	@Override
	public void onMediaCompleted(MediaType media) {

		adEventListener.onMediaCompleted(adSpace, media);		
		

	}

	@Override
	public void onMediaStopped(MediaType media) {
		adEventListener.onMediaStopped(adSpace, media);	
	}

}
