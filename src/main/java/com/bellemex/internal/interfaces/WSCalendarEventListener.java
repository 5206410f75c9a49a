package com.bellemex.internal.interfaces;

/**
 * Outcome of asking the user to add an ad's calendar events.
 */
public interface WSCalendarEventListener {

	public void onCalendarItemSaved();

	/**
	 * Called when the user declines, instead of onCalendarItemSaved.
	 */
	public void onAddCalendarEventAttemptCancelled();

}
