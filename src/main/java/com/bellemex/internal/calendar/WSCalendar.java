package com.bellemex.internal.calendar;

/**
 * Turns a calendar source (an ICS URL, or the event map of an RPC call) into events of the device
 * calendar that setCalendar gave it.
 */
public abstract class WSCalendar {

	/**
	 * Null until setCalendar is called; set it before createCalendar.
	 */
	protected BaseCalendar adCalendar;

	public void setCalendar(BaseCalendar adCalendar) {
		this.adCalendar = adCalendar;
	}

	/**
	 * @return the id of the (last) event added
	 */
	public abstract long createCalendar(Object calendarSource) throws WSCalendarException;
}
