/*
 * Turns one calendar entry into plain fields: dates, texts, a recurrence rule and reminders. It is
 * built either from a JSON object whose keys come from WSMraid, or from the property map that the
 * ICS parser groups by lowercase property name, and both paths pass the recurrence rule through
 * CalendarUtils.createEventRRule. Status becomes true only once an event has been filled in;
 * reminders come either from the JSON reminder value or later through setAlarms.
 */
package com.bellemex.internal.calendar.ICalParser;

import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.DateParser;
import com.bellemex.internal.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ICalEvent {
	private String description;
	private String action;
	private String summary;
	private String location;
	private String recurrenceRule;
	private boolean status;
	private Date startDate, endDate;	
	List<ICalAlarm> alarms;


	public ICalEvent(JSONObject jsonEvent) {
		
		if (jsonEvent != null) {
			String startDateStr 	= jsonEvent.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.START));
			String endDateStr 		= jsonEvent.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.END));
			
			// If either the start or the end is blank, the object stays empty: null texts and
			// dates, no alarms, and status false.
			if((StringUtils.isBlank(startDateStr)) || StringUtils.isBlank(endDateStr)) {
				//can't init ICalEvent without a start and an end date which are given in the JSONObject
				return;
			}
			
			startDate = DateParser.parse(startDateStr);
			endDate = DateParser.parse(endDateStr);
			location = jsonEvent.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.LOCATION));
			summary = jsonEvent.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.SUMMARY));
			description = jsonEvent.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.DESCRIPTION));
			status = true;
			
			recurrenceRule = jsonEvent.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.RECURRENCE));
			recurrenceRule = CalendarUtils.createEventRRule(recurrenceRule);
			
			String reminderValue = jsonEvent.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.REMINDER));
			// The alarm list is created only when a reminder is given, so without one getAlarms
			// returns null.
			if(!StringUtils.isBlank(reminderValue)) {
				alarms = new ArrayList<ICalAlarm>();
				
				// An integer reminder is read as milliseconds and cut to whole minutes, so
				// "900000" gives a 15-minute alarm.
				if(StringUtils.isInteger(reminderValue)) {
					final int SECONDS_MINUTES_CONVERTION_UNIT = 60 * 1000;			// Converting to minutes
					int durationInMinutes = Integer.parseInt(reminderValue) / SECONDS_MINUTES_CONVERTION_UNIT;
					alarms.add(new ICalAlarm(durationInMinutes));
				} else if(DateParser.parse(reminderValue) != null) {
					//user can also give an absolute date
					alarms.add(new ICalAlarm(DateParser.parse(reminderValue), startDate));
				}
			}
		}
		
	}

	/**
	 * Missing text properties default to an empty string; a missing dtstart, or a missing dtend
	 * without a duration, throws ParseException.
	 */
	public ICalEvent(Map<String, List<ICalProperty>> event) throws ParseException  {
		this.description = this.get(event, "description", "");
		this.action = this.get(event, "action", "");
		this.summary = this.get(event, "summary", "");
		this.location = this.get(event, "location", "");
		this.recurrenceRule = this.get(event, "rrule", "");
		this.recurrenceRule = CalendarUtils.createEventRRule(recurrenceRule);
		this.status = true;
		// dtstart is read first because an end given as a duration is measured from it; a missing
		// or malformed start throws before the end is looked at.
		this.startDate = getDate(event, "dtstart");
		// An end may be given as a duration from the start instead.
		this.endDate = !event.containsKey("dtend") && event.containsKey("duration")
				? new ICalDuration(get(event, "duration", "")).getTime(startDate) : getDate(event, "dtend");
	}

	/**
	 * When a property repeats, only its first value counts; a missing key or an empty list yields
	 * def.
	 */
	private String get(Map<String, List<ICalProperty>> eventProps, String name, String def) {
		String value;
		List<ICalProperty> prop = eventProps.get(name);
		if(prop != null && !prop.isEmpty()) {
			value = prop.get(0).getValue();
		} else {
			value = def;
		}
		return value;
	}
	
	private Date getDate(Map<String, List<ICalProperty>> events, String name) throws ParseException {
		// The "INVALID" default doubles as the not-found marker, so a property whose text is
		// literally INVALID also throws.
		String dateAsString = get(events, name, "INVALID");
		if (dateAsString.equals("INVALID")) {
			throw new ParseException("Invalid date on the ICS file", 0);
		} else {
			// Dates must be in a form like 20240102T130000; a trailing Z marks the time as UTC, and
			// date-only values throw ParseException.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			// Without a Z, the digits are read in the JVM's default time zone.
			if (dateAsString.endsWith("Z")) {
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			// parse(String) reads from the start and ignores leftover text, which is how the
			// trailing Z gets past the pattern; "20240102T130000Z" gives 13:00 UTC on 2 January.
			return dateFormat.parse(dateAsString);
		}
	}

	public String getDescription() {
		return description;
	}

	public String getAction() {
		return action;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getSummary() {
		return summary;
	}

	public String getLocation() {
		return location;
	}

	public String getRecurrnceRule() {
		return recurrenceRule;
	}

	public List<ICalAlarm> getAlarms() {
		return alarms;
	}

	public void setAlarms(List<ICalAlarm> alarms) {
		this.alarms = alarms;
	}

	public boolean getStatus() {
		return status;
	}
}
