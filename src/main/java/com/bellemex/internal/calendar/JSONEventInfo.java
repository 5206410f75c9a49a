/*
 * Fills the inherited EventInfo fields from a JSON-derived map during construction, so a bad value
 * makes the constructor throw a WSCalendarException that names the key. Status and transparency
 * are fixed as confirmed and opaque rather than read from the map.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.calendar.WSCalendarException.ErrorCode;
import com.bellemex.internal.util.CalendarUtils;

import java.util.Date;
import java.util.HashMap;

class JSONEventInfo extends EventInfo{
	
	HashMap eventMap;
	
	public JSONEventInfo(HashMap eventMap) throws WSCalendarException {
		this.eventMap = eventMap;
		parseCalendarEvent();
	}
	
	protected void parseCalendarEvent() throws WSCalendarException {
		title = getCurrentEventValueInString("title");
		description = getCurrentEventValueInString("description");
		location = getCurrentEventValueInString("location");
		// "start" and "end" must be Long epoch milliseconds. An Integer fails the cast, and a
		// missing key fails too; both throw WSCalendarException with the key's name.
		startDate = new Date(getCurrentEventValueInLong("start"));
		endDate = new Date(getCurrentEventValueInLong("end"));
		status = CalendarUtils.EventStatus.CONFIRMED;
		transparency = CalendarUtils.EventTransparency.OPAQUE;
		
	}
	
	/**
	 * The cast alone lets a null through; the NullPointerException comes from unboxing it to the
	 * long return type.
	 */
	private long getCurrentEventValueInLong(String currentEventKey) throws WSCalendarException {
		try{
		return (Long)eventMap.get(currentEventKey);
		}catch(ClassCastException e) {
			throw new WSCalendarException(ErrorCode.INVALID_LONG, currentEventKey);
		}catch(NullPointerException e) {
			throw new WSCalendarException(ErrorCode.INVALID_LONG, currentEventKey);
		}
	}
	
	/**
	 * A missing key casts null without error, so an absent title, description or location comes
	 * back as null; only a non-String value throws.
	 */
	private String getCurrentEventValueInString(String currentEventKey) throws WSCalendarException {
		try{
		return (String) eventMap.get(currentEventKey);
		} catch(ClassCastException e) {
			throw new WSCalendarException(ErrorCode.INAVLID_STRING, currentEventKey);
		}
	}

}
