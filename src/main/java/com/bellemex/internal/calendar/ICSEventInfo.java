/*
 * Copies one parsed ICS event into the calendar fields of EventInfo, once, while the object is
 * being built.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.util.CalendarUtils;

/**
 * An event of a parsed ICS file: the summary is the title.
 */
class ICSEventInfo extends EventInfo {

	private ICalEvent iCalEvent;

	public ICSEventInfo(ICalEvent iCalEvent) {
		this.iCalEvent = iCalEvent;
		parseCalendarEvent();
	}

	@Override
	protected void parseCalendarEvent() {
		title = iCalEvent.getSummary();
		description = iCalEvent.getDescription();
		location = iCalEvent.getLocation();
		startDate = iCalEvent.getStartDate();
		endDate = iCalEvent.getEndDate();
		rRule = iCalEvent.getRecurrnceRule();
		// A true status from the parser becomes CONFIRMED and a false one TENTATIVE, so this
		// source never gives any other status.
		status = iCalEvent.getStatus() ? CalendarUtils.EventStatus.CONFIRMED : CalendarUtils.EventStatus.TENTATIVE;
		// Every event from an ICS file is marked busy, whatever the file says.
		transparency = CalendarUtils.EventTransparency.OPAQUE;
	}
}
