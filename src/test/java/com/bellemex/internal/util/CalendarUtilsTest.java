/*
 * Checks how CalendarUtils turns an MRAID recurrence into an RRULE string, whether the recurrence
 * comes as an iCalendar rule or as a W3C-style JSON repeat rule. It also checks how a whole event
 * is built from JSON with W3C dates.
 */
package com.bellemex.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.bellemex.internal.calendar.ICalParser.ICalEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarUtilsTest {

	@Test
	public void blankRecurrenceMeansNoRule() {
		assertNull(CalendarUtils.createEventRRule(null));
		assertNull(CalendarUtils.createEventRRule(""));
		assertNull(CalendarUtils.createEventRRule("  "));
		// JSON without a frequency gives no rule.
		assertNull(CalendarUtils.createEventRRule("{\"interval\":2}"));
	}

	@Test
	public void icsRulesLoseOnlyTheirPrefix() {
		assertEquals("FREQ=WEEKLY;COUNT=3", CalendarUtils.createEventRRule("FREQ=WEEKLY;COUNT=3"));
		assertEquals("FREQ=DAILY;UNTIL=20240110T000000Z", CalendarUtils.createEventRRule("RRULE:FREQ=DAILY;UNTIL=20240110T000000Z"));
	}

	@Test
	public void w3cRepeatRulesBecomeRRules() {
		assertEquals("FREQ=DAILY", CalendarUtils.createEventRRule("{\"frequency\":\"daily\",\"interval\":1}"));
		// Week days are numbered from Sunday as 0, so 1 and 3 become MO and WE, while an interval
		// of 1 is left out altogether.
		assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE",
				CalendarUtils.createEventRRule("{\"frequency\":\"weekly\",\"interval\":2,\"daysInWeek\":[1,3]}"));
		// Each week of the month is joined with each day, so 2 and -1 with Sunday give 2SU and
		// -1SU.
		assertEquals("FREQ=MONTHLY;BYDAY=2SU,-1SU",
				CalendarUtils.createEventRRule("{\"frequency\":\"monthly\",\"daysInWeek\":[0],\"weeksInMonth\":[2,-1]}"));
		// The expiry is moved to UTC and written in basic format, so midnight at +01:00 becomes
		// 23:00Z the day before.
		assertEquals("FREQ=YEARLY;UNTIL=20151231T230000Z;BYMONTHDAY=24;BYMONTH=12",
				CalendarUtils.createEventRRule("{\"frequency\":\"yearly\",\"expires\":\"2016-01-01T00:00+01:00\","
						+ "\"daysInMonth\":[24],\"monthsInYear\":[12]}"));
	}

	@Test
	public void mraidEventsTakeW3cDatesAndRepeatRules() throws Exception {
		ICalEvent event = CalendarUtils.buildCalendarEvent(new JSONObject("{\"description\":\"Quiz\",\"start\":\"2013-12-21T10:00-05:00\","
				+ "\"end\":\"2013-12-21T11:00-05:00\",\"recurrence\":{\"frequency\":\"weekly\",\"daysInWeek\":[6]}}"));
		// 10:00 at -05:00 is 15:00 UTC, and recurrence day 6 becomes SA.
		assertEquals(DateParser.parse("2013-12-21T15:00Z"), event.getStartDate());
		assertEquals(3600000L, event.getEndDate().getTime() - event.getStartDate().getTime());
		assertEquals("FREQ=WEEKLY;BYDAY=SA", event.getRecurrnceRule());
		assertNull(CalendarUtils.buildCalendarEvent(new JSONObject("{\"start\":\"2013-12-21T10:00Z\",\"end\":\"2013-12-21T11:00Z\"}"))
				.getRecurrnceRule());
	}
}
