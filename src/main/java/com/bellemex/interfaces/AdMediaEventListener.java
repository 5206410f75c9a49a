package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.MediaType;

/**
 * Class for managing the callbacks for media objects attached to the Ad.
 */
public interface AdMediaEventListener {

	/**
	 * Called when the media object is about to start.
	 * 
	 * @param adSpace
	 * @param mediaType
	 */
	void onMediaStarting(AdSpace adSpace, MediaType mediaType);

	/**
	 * Called when the media object has completed.
	 * 
	 * @param adSpace
	 * @param mediaType
	 */
	void onMediaCompleted(AdSpace adSpace, MediaType mediaType);

	/**
	 * Called when the media object has been stopped.
	 * 
	 * @param adSpace
	 * @param mediaType
	 */
	void onMediaStopped(AdSpace adSpace, MediaType mediaType);
}
