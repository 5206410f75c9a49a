package com.bellemex.internal.interfaces;

/**
 * Events of the ad's web view: the ad page has loaded, or a calendar ad was clicked (the ICS
 * file's URL, then the click URL).
 */
public interface WSWebViewEventListener {

	public void onUrlFullyLoaded();

	/**
	 * The listener gets both URLs and decides what to open.
	 */
	public void onCalendarAdClicked(String calendarUrl, String clickUrl);

}
