/*
 * Callbacks marking when a video opens full screen and when it finishes.
 */
package com.evvario.mraid.adview.listeners;

public interface OnVideoOpenFullScreenListener {
	void onVideoOpenFullScreenStart();
	void onVideoOpenFullScreenFinished();
}
