/*
 * Writes events and reminders into the Android calendar provider through the context's
 * ContentResolver. The constructor stores the context first and then queries for a calendar id,
 * which every later event insert uses. addEvent returns the new row id so that addReminder and
 * deleteReminders can target that event. Both insert methods return 0 when the provider gives back
 * no Uri.
 */
package com.bellemex.internal.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.TimeZone;

public class ModernCalendar extends BaseCalendar {

	//Projection array. Creating indices for this array instead of doing
	// dynamic lookups improves performance.
	private final String[] CALENDAR_PROJECTION = new String[] {
			CalendarContract.Calendars._ID,                           // 0
			CalendarContract.Calendars.VISIBLE                        // 1
	};

	// The indices for the projection array above.
	private static final int PROJECTION_ID_INDEX = 0;

	/**
	 * Restricts the query to calendars marked visible; only the first matching row is used.
	 */
	private static final String CALENDAR_SELECTION =  CalendarContract.Calendars.VISIBLE + "=1";

	public ModernCalendar(Context context) {
		this.context = context;
		calendarId = getCalendarId(getCalendarBaseUri());
	}
	
	/**
	 * Returns null when the provider gives no cursor or no visible calendar exists; the cursor is
	 * closed whenever it is non-null.
	 */
	@Override
	protected Long getCalendarId(Uri calendarsUri) {

		Long calendarId = null;
		ContentResolver contentResolver = context.getContentResolver();
		
		Cursor cursor = contentResolver.
					query(calendarsUri, 
								   CALENDAR_PROJECTION, 
								   CALENDAR_SELECTION, 
								   null, 
								   null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				calendarId = cursor.getLong(PROJECTION_ID_INDEX);
			}
			cursor.close();
		}
		return calendarId;
	}

	@Override
	protected Uri getCalendarBaseUri() {
		
	    return CalendarContract.Calendars.CONTENT_URI;

	}

	@Override
	protected long addEvent(Long calendarId, EventInfo eventInfo) {
		//Open the Calendar By using the ContentResolver - It is for a ContentProvider
		ContentResolver contentResolver = context.getContentResolver();
		//Create the Map object
		ContentValues event = new ContentValues();
		//Set the map with desired values
		event.put(Events.TITLE, eventInfo.title);
		event.put(Events.DESCRIPTION, eventInfo.description);
		event.put(Events.EVENT_LOCATION, eventInfo.location);
		event.put(Events.CALENDAR_ID, calendarId);
		event.put(Events.RRULE, eventInfo.rRule);
		event.put(Events.STATUS, eventInfo.status.getStatus());
		// The event is stored with the device's current default time zone.
		event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		// Start and end are added only when set, so a null date leaves the column absent instead
		// of failing on getTime.
		if (eventInfo.startDate != null) {
			event.put(Events.DTSTART, eventInfo.startDate.getTime());
		}
		if (eventInfo.endDate != null) {
			event.put(Events.DTEND, eventInfo.endDate.getTime());
		}
		
		Uri returnUri = contentResolver.insert(Events.CONTENT_URI, event);
		// The new row id is the last segment of the returned content Uri. A null Uri from a failed
		// insert yields 0.
		if (returnUri == null) {
			return 0;
		}
		// For example, a returned Uri ending in /42 gives 42.
		return Long.parseLong(returnUri.getLastPathSegment());
		
	}
	@Override
	protected void deleteReminders(Long eventId) {

		ContentResolver contentResolver = context.getContentResolver();
		// The event id is bound to the ? placeholder as a string, so every reminder row for that
		// event is removed.
		String where = Reminders.EVENT_ID + " = ?";
		String[] selectionArgs = new String[]{String.valueOf(eventId) };
		contentResolver.delete(Reminders.CONTENT_URI, where, selectionArgs);
	
	}

	@Override
	protected long addReminder(Long eventId, long minutes) {

		ContentResolver contentResolver = context.getContentResolver();
		ContentValues reminder = new ContentValues();
		reminder.put(Reminders.EVENT_ID, eventId);
		// Each reminder is an alert that fires the given number of minutes before the event start.
		reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		reminder.put(Reminders.MINUTES, minutes);
		
		Uri returnUri = contentResolver.insert(Reminders.CONTENT_URI, reminder);

		if (returnUri == null) {
			return 0;
		}
		return Long.parseLong(returnUri.getLastPathSegment());

	}
	
	

}
