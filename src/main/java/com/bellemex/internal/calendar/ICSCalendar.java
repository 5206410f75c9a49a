/*
 * Downloads an .ics file from a URL, parses it, and inserts each event and its alarms through the
 * inherited adCalendar. createCalendar runs the steps in order and turns each lower-level failure
 * into a WSCalendarException with its own error code. The eventInfo and eventId fields carry the
 * current event from storeCalendarEvent to adEvent and adReminder, so the helpers must run in that
 * order. One instance should not store two calendars at the same time.
 */
package com.bellemex.internal.calendar;

import com.bellemex.exception.NetworkException;
import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalAlarm;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParseException;
import com.bellemex.internal.calendar.ICalParser.ICalParser;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ICSCalendar extends WSCalendar
{

	private ICal calendar;
	private Long eventId;
	private EventInfo eventInfo;

	private final String userAgent;

	private HttpManager httpManager;

	public ICSCalendar(HttpManager httpManager, String userAgent)
	{
		this.httpManager = httpManager;
		this.userAgent = userAgent;
	}

	@Override
	public long createCalendar(Object calendarSource) throws WSCalendarException
	{

		// A source that is not a String fails here with INVALID_CALENDAR_DATATYPE before any
		// download.
		String url = convertCalendarSourceToString(calendarSource);

		try
		{
			InputStream in = fetchCalender(url);
			calendar = getCalendar(in);
			storeCalendarEvent();
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before IOException because it is a subclass; in the
			// other order this branch could not be reached.
			throw new WSCalendarException(WSCalendarException.ErrorCode.FILE_NOT_FOUND, url);
		}
		catch (IOException e)
		{
			throw new WSCalendarException(WSCalendarException.ErrorCode.IO_EXCEPTION);
		}
		catch (NetworkException nEx)
		{
			throw new WSCalendarException(WSCalendarException.ErrorCode.NETWORK_EXCEPTION);
		}
		catch (ICalParseException iCalEx)
		{
			throw new WSCalendarException(WSCalendarException.ErrorCode.ICS_PARSING_EXP);
		}

		// Returns the id of the last stored event; a calendar with no events is reported as a
		// failed event add.
		if (eventId == null)
		{
			throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_EVENT_ADD_FAIL);
		}
		return eventId;
	}

	private InputStream fetchCalender(String calenderUrl) throws NetworkException, IOException
	{
		InputStream in;
		in = getDownloadStream(calenderUrl);

		return in;

	}

	private ICal getCalendar(InputStream in) throws ICalParseException
	{
		try
		{
			String s = IOUtils.convertInputStreamToString(in);
			ICalParser parser = new ICalParser();
			return parser.parseICal(s);
		}
		catch (IOException e)
		{
			// A read failure is reported as a parse error, so createCalendar gives ICS_PARSING_EXP
			// rather than IO_EXCEPTION in this case.
			throw new ICalParseException();
		}
	}

	private InputStream getDownloadStream(String url) throws IOException, NetworkException
	{
		return httpManager.getResponseStream(url, userAgent);
	}

	private String convertCalendarSourceToString(Object calendarSource) throws WSCalendarException
	{

		try
		{
			// Casting null succeeds and yields a null URL, so only a wrong non-null type reaches
			// the catch below.
			return (String) calendarSource;

		}
		catch (ClassCastException e)
		{
			WSCalendarException wsCalendarException = new WSCalendarException(WSCalendarException.ErrorCode.INVALID_CALENDAR_DATATYPE,
					"ICS url");
			throw wsCalendarException;
		}

	}

	private void storeCalendarEvent() throws WSCalendarException
	{

		List<ICalEvent> events = calendar.getEvents();
		for (ICalEvent event : events)
		{
			// eventInfo is replaced on each pass, and adEvent reads this field rather than taking
			// a parameter.
			eventInfo = new ICSEventInfo(event);

			eventId = adEvent();

			if (eventId != null)
			{
				// Only events with a start date get reminders, since alarm triggers are computed
				// from it.
				if (eventInfo.startDate != null)
				{
					adReminder(event);
				}
			}
		}

	}

	private Long adEvent() throws WSCalendarException
	{
		Long eventId = null;

		// An id of 0, a failed insert, is turned into an exception.
		eventId = adCalendar.addEvent(adCalendar.calendarId, eventInfo);

		if (eventId != 0)
		{
			return eventId;
		}
		else
		{
			throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_EVENT_ADD_FAIL);

		}

	}

	private void adReminder(ICalEvent event) throws WSCalendarException
	{

		long millisecondsValue;
		long isAdded;
		// Old reminders on the current event are cleared before its alarms are added.
		adCalendar.deleteReminders(eventId);
		List<ICalAlarm> alarms = event.getAlarms();

		for (ICalAlarm alarm : alarms)
		{
			millisecondsValue = alarm.getTriggerDurationInMinutes(event.getStartDate());
			isAdded = adCalendar.addReminder(eventId, millisecondsValue);

			// A 0 result aborts with CALENDAR_REMINDER_ADD_FAIL. The event and any reminders added
			// before it stay stored.
			if (isAdded != 0)
			{
				continue;
			}
			else
			{
				throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_REMINDER_ADD_FAIL);
			}

		}
	}
}
