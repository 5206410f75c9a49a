/*
 * Parses a small iCalendar text with ICalParser and checks the event it yields, its alarm, its
 * conversion to the SDK's EventInfo, a DURATION used in place of DTEND, and the parse error for
 * text that is not a calendar.
 */
package com.bellemex.internal.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.bellemex.exception.ExceptionTypes;
import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParseException;
import com.bellemex.internal.calendar.ICalParser.ICalParser;
import com.bellemex.internal.util.CalendarUtils;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ICSCalendarParsingTest {

	/**
	 * CRLF-separated lines holding one event with a start and end but no time zone, a weekly rule
	 * and an alarm 15 minutes before the start.
	 */
	private static final String ICS = "BEGIN:VCALENDAR\r\n" + "VERSION:2.0\r\n" + "PRODID:-//GeoKing//Ads//EN\r\n" + "BEGIN:VEVENT\r\n"
			+ "UID:1@ads.geoking.test\r\n" + "DTSTART:20240102T130000\r\n" + "DTEND:20240102T140000\r\n" + "SUMMARY:Quiz night\r\n"
			+ "DESCRIPTION:Capitals quiz\r\n" + "LOCATION:Oslo\r\n" + "RRULE:FREQ=WEEKLY;COUNT=3\r\n" + "BEGIN:VALARM\r\n"
			+ "TRIGGER:-PT15M\r\n" + "ACTION:DISPLAY\r\n" + "END:VALARM\r\n" + "END:VEVENT\r\n" + "END:VCALENDAR\r\n";

	@Test
	public void anIcsEventBecomesADeviceCalendarEvent() throws Exception {
		ICal cal = new ICalParser().parseICal(ICS);
		assertEquals(1, cal.getEvents().size());
		ICalEvent event = cal.getEvents().get(0);

		Calendar start = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds, so the expected start is exactly 13:00 in the
		// device's default time zone, which is how a start without a zone is read.
		start.clear();
		start.set(2024, Calendar.JANUARY, 2, 13, 0);
		assertEquals(start.getTime(), event.getStartDate());
		assertEquals(1, event.getAlarms().size());
		// The -PT15M trigger comes back as 15 minutes.
		assertEquals(15, event.getAlarms().get(0).getTriggerDurationInMinutes(event.getStartDate()));

		EventInfo info = new ICSEventInfo(event);
		assertEquals("Quiz night", info.title);
		assertEquals("Capitals quiz", info.description);
		assertEquals("Oslo", info.location);
		assertEquals("FREQ=WEEKLY;COUNT=3", info.rRule);
		// 13:00 to 14:00 is 3600000 ms.
		assertEquals(3600000L, info.endDate.getTime() - info.startDate.getTime());
		// The text has no STATUS line, yet the event comes out confirmed.
		assertEquals(CalendarUtils.EventStatus.CONFIRMED, info.status);
	}

	@Test
	public void anEventWithADurationEndsThatLongAfterItsStart() throws Exception {
		ICalEvent event = new ICalParser().parseICal(ICS.replace("DTEND:20240102T140000", "DURATION:PT1H30M")).getEvents().get(0);
		// PT1H30M is 90 minutes, so the end is 90 × 60000 = 5400000 ms after the start.
		assertEquals(5400000L, event.getEndDate().getTime() - event.getStartDate().getTime());
	}

	@Test
	public void textWithoutACalendarIsAnIcsParseError() {
		try {
			new ICalParser().parseICal("<html>not found</html>");
			// Reached only if no exception was thrown.
			fail();
		} catch (ICalParseException e) {
			assertEquals(ExceptionTypes.ICS_PARSE_ERROR, e.getExceptionType());
		}
	}
}
