/*
 * Callbacks for the start, end and undoing of an ad resize.
 */
package com.evvario.mraid.adview.listeners;

public interface OnResizeListener {
	void onResizeStart();

	void onResizeFinished();

	void onResizeUnResize();

}
