package com.bellemex.internal.interfaces;

/**
 * Playback events of the legacy audio and video players; onError takes MediaPlayer's what and
 * extra codes.
 */
public interface AdMediaPlayerListener {

	/**
	 * True when the media plays from the local cache, not the network.
	 */
	public void onStart(boolean isPlayingFromCache);

	public void onPause();

	public void onStop();

	public void onComplete();

	public void onError(int what, int extra);

}
