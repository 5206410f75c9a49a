/*
 * Callbacks marking the start and end of a full-screen display.
 */
package com.evvario.mraid.adview.listeners;

public interface OnFullScreenListener {
	public void onFullScreenStart();
	public void onFullScreenFinished();
}
