package com.bellemex.internal.calendar;

import com.bellemex.internal.util.CalendarUtils;

import java.util.Date;

/**
 * One event as the device calendar stores it; subclasses fill the fields from their source.
 * rRule is RRULE text without the "RRULE:" prefix, null for a single event.
 */
public abstract class EventInfo {

	String title;
	String description;
	String location;
	String rRule;
	Date startDate;
	Date endDate;
	CalendarUtils.EventStatus status;
	CalendarUtils.EventTransparency transparency;

	/**
	 * Fills the fields above from the subclass's source. It may throw WSCalendarException when
	 * that source can't be read.
	 */
	protected abstract void parseCalendarEvent() throws WSCalendarException;
}
