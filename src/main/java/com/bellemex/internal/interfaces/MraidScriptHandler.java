package com.bellemex.internal.interfaces;

/**
 * The page's "ws_ad" object that the MRAID script calls. Property strings are URL query strings,
 * e.g. "width=320&height=250"; an expand without a URL passes "undefined".
 */
public interface MraidScriptHandler {

	public void mraid_log(String message);

	/**
	 * url may be the text "undefined" instead of null, so check for both.
	 */
	public void mraid_expand(String url);

	public void mraid_setExpandProperties(String properties);

	public void mraid_close();

	public void mraid_open(String url);

	public void mraid_resize();

	public void mraid_setOrientationProperties(String properties);

	public void mraid_setResizeProperties(String properties, String isPixel);

	public void mraid_playVideo(String url);

	public void mraid_storePicture(String url);

	public void mraid_createCalendarEntry(String parameters);

	public int mraid_getOrientation();

	/**
	 * Returned as a string, since the bridge hands only primitives and strings back to the page.
	 */
	public String mraid_getCurrentPosition();

}
