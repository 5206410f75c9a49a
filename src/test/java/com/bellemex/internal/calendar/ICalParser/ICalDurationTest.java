/*
 * Checks how ICalDuration turns an alarm trigger into a time relative to a fixed START. Signed
 * durations are added to START, an absolute time stands for itself, and an unreadable trigger
 * yields START.
 */
package com.bellemex.internal.calendar.ICalParser;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ICalDurationTest {

	private static final long MINUTE = 60000L;
	private static final Date START = new Date(1704200400000L); // 2024-01-02T13:00Z

	/**
	 * Returns the trigger's distance from START in milliseconds, negative when it falls before
	 * START.
	 */
	private static long offset(String trigger) {
		return new ICalDuration(trigger).getTime(START).getTime() - START.getTime();
	}

	@Test
	public void durationsAreAddedToTheStart() {
		assertEquals(-15 * MINUTE, offset("-PT15M"));
		// One day and two hours is 26 hours, and a leading plus sign changes nothing.
		assertEquals(26 * 60 * MINUTE, offset("P1DT2H"));
		assertEquals(26 * 60 * MINUTE, offset("+P1DT2H"));
		assertEquals(7 * 24 * 60 * MINUTE, offset("P1W"));
		assertEquals(-(90 * MINUTE + 30000L), offset("-PT1H30M30S"));
	}

	@Test
	public void anAbsoluteTriggerIsItsOwnTime() {
		// An absolute time one hour before START gives -60 minutes.
		assertEquals(-60 * MINUTE, offset("20240102T120000Z"));
	}

	@Test
	public void anUnreadableTriggerGoesOffAtTheStart() {
		assertEquals(0, offset("soon"));
	}

	@Test
	public void alarmsGiveTheirDistanceFromTheStartInMinutes() {
		ICalAlarm alarm = new ICalAlarm();
		alarm.add("trigger", new ICalProperty("TRIGGER", "-P1D", new java.util.HashMap<String, String>()));
		// A trigger one day before START is reported as 1440 minutes, without its sign.
		assertEquals(24 * 60, alarm.getTriggerDurationInMinutes(START));
	}
}
