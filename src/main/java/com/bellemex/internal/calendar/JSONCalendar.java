/*
 * Turns a map-shaped event into a calendar entry. The source is cast to a HashMap and wrapped in
 * JSONEventInfo, then inserted through the backing calendar; when the map has a non-null
 * "reminder", a reminder is added for the new event. The map and event id are kept in fields
 * because the reminder steps read them after createCalendar sets them.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.calendar.WSCalendarException.ErrorCode;

import java.util.HashMap;

public class JSONCalendar extends WSCalendar {

	long eventId;
	EventInfo eventInfo;
	HashMap eventMap;
	
	
	@Override
	public long createCalendar(Object calendarSource) throws WSCalendarException {

			eventMap = convertCalendarSourceToHashMap(calendarSource);
		
			eventInfo = new JSONEventInfo(eventMap);
			eventId = addEvent();

			if(hasAnyReminder()) {
				addReminder();
			}

			return eventId;

	}

	private HashMap convertCalendarSourceToHashMap(Object calendarSource)
			throws WSCalendarException {
		HashMap toReturn;
		try {
			 toReturn = (HashMap)calendarSource;
		}catch(ClassCastException e){
			throw new WSCalendarException(ErrorCode.INVALID_CALENDAR_DATATYPE, "JSON");
		}

		return toReturn;

	}
	
	private long addEvent() throws WSCalendarException {

		long eventId = adCalendar.addEvent(adCalendar.calendarId, eventInfo);

		if (eventId == 0) {
			throw new WSCalendarException(ErrorCode.CALENDAR_EVENT_ADD_FAIL);
		}

		return eventId;
	}
	
	private boolean hasAnyReminder() throws WSCalendarException {
		return eventMap.containsKey("reminder") && eventMap.get("reminder") != null;
	}

	/**
	 * Integer division drops the remainder, so 900000 ms gives 15 minutes and 90000 ms gives 1.
	 */
	private long addReminder() throws WSCalendarException {
		// The reminder value is given in milliseconds
		Long minutes = getEventReminderValueInLong() / 60000L;
		long reminderId = adCalendar.addReminder(eventId, minutes);

		if (reminderId == 0) {
			throw new WSCalendarException(ErrorCode.CALENDAR_REMINDER_ADD_FAIL);
		}

		return reminderId;

	}

	private long getEventReminderValueInLong() throws WSCalendarException {
		try {
			// Calling toString and then parseLong accepts either a Long or a digit string; a value
			// such as 900000.0 fails to parse and becomes INVALID_LONG.
			String value = eventMap.get("reminder").toString();
			return Long.parseLong(value);
		}catch(NumberFormatException e) {
			throw new WSCalendarException(ErrorCode.INVALID_LONG, "reminder");
		}
	}

}
