/*
 * Writes parsed iCalendar events and their alarms into a device calendar. Subclasses supply the
 * calendar URI, the calendar lookup, and the calls that insert events and reminders.
 * storeCalendarEvents drives those calls for each event in order. calendarId is null when no
 * calendar is available, and hasCalendar and isDeviceHasCalendar both report that.
 */
package com.bellemex.internal.calendar;

import android.content.Context;
import android.net.Uri;

import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalAlarm;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;

import java.util.List;

public abstract class BaseCalendar {

	private static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 60000;
	/**
	 * Null means no device calendar was found, and it is passed unchanged into every addEvent
	 * call.
	 */
	protected Long calendarId;
	protected EventInfo eventInfo;
	protected Context context;

	public boolean hasCalendar() {
		return calendarId != null;
	}

	protected abstract Uri getCalendarBaseUri();

	protected abstract Long getCalendarId(Uri mCalendarsUri);

	/**
	 * Returns the new event id; storeCalendarEvents treats 0 as a failed insert.
	 */
	protected abstract long addEvent(Long adCalendarId, EventInfo eventInfo);

	protected abstract void deleteReminders(Long eventId);

	protected abstract long addReminder(Long eventId, long millisecondsValue);

	protected void storeCalendarEvents(ICal calendar) throws WSCalendarException {

		List<ICalEvent> events = calendar.getEvents();
		for (ICalEvent event : events) {

			// An insert returning 0 stops the loop with an exception. Events stored before it stay
			// in the calendar, and later events are not added.
			long eventId = addEvent(calendarId, new ICSEventInfo(event));
			if (eventId == 0) {
				throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_EVENT_ADD_FAIL);
			}
			// Reminders are added only when the event has a start date, because each trigger is
			// computed from it.
			if (event.getStartDate() != null) {

				// Existing reminders on the event are removed first, so the alarm list becomes the
				// event's complete set of reminders.
				deleteReminders(eventId);
				List<ICalAlarm> alarms = event.getAlarms();

				for (ICalAlarm alarm : alarms) {
					long millisecondsValue = alarm.getTriggerDurationInMinutes(event.getStartDate());
					addReminder(eventId, millisecondsValue);

				}
			}
		}
	}

	protected long addEvent(ICalEvent iCalEvent) throws WSCalendarException {
		// Inserts one event without adding reminders and returns addEvent's result, 0 included,
		// without checking it.
		return addEvent(calendarId, new ICSEventInfo(iCalEvent));
	}

	/**
	 * check whether user device has a calendar or not
	 * 
	 * @return true if there is and calendar otherwise false
	 */
	public boolean isDeviceHasCalendar() {
		return calendarId != null;
	}
}
