/*
 * Checks DateParser on W3C date strings. Offsets with or without a colon, hours-only offsets and Z
 * are applied, and a string with no zone is read in the default local zone. Anything that is not a
 * valid date gives null.
 */
package com.bellemex.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateParserTest {

	/**
	 * Builds the expected instant in UTC; the month here is one-based and is shifted to Calendar's
	 * zero-based month.
	 */
	private static long utc(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTimeInMillis();
	}

	@Test
	public void zonesAreHonoured() {
		assertEquals(utc(2013, 12, 21, 15, 0, 0, 0), DateParser.parse("2013-12-21T10:00-05:00").getTime());
		assertEquals(utc(2013, 12, 21, 15, 0, 0, 0), DateParser.parse("2013-12-21T10:00-0500").getTime());
		// 10:30:15.25 at +02 is 08:30:15.250 UTC, the fraction .25 counting as 250 ms.
		assertEquals(utc(2013, 12, 21, 8, 30, 15, 250), DateParser.parse("2013-12-21T10:30:15.25+02").getTime());
		assertEquals(utc(2013, 12, 21, 10, 0, 5, 0), DateParser.parse("2013-12-21T10:00:05Z").getTime());
	}

	@Test
	public void withoutZoneItIsLocalTime() {
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(2014, Calendar.MARCH, 2, 9, 45);
		assertEquals(local.getTimeInMillis(), DateParser.parse("2014-03-02T09:45").getTime());
		local.set(2014, Calendar.MARCH, 2, 0, 0);
		assertEquals(local.getTimeInMillis(), DateParser.parse("2014-03-02").getTime());
	}

	@Test
	public void notADateGivesNull() {
		assertNull(DateParser.parse(null));
		assertNull(DateParser.parse("tomorrow"));
		assertNull(DateParser.parse("900000"));
		// Out-of-range fields such as a 30th of February or hour 25 are rejected rather than
		// rolled over.
		assertNull(DateParser.parse("2013-02-30T10:00Z"));
		assertNull(DateParser.parse("2013-12-21T25:00Z"));
	}
}
