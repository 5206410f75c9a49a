package com.bellemex.internal.calendar.ICalParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An alarm trigger: an RFC 5545 duration such as "-PT15M", "P1DT2H" or "P1W", relative to the
 * event's start, or an absolute date-time such as "20240102T120000Z". A value that is neither
 * triggers at the start.
 */
public class ICalDuration {

	/**
	 * Every part is optional, so "P" alone matches and gives zero. The sign applies to the whole
	 * value.
	 */
	private static final Pattern DURATION = Pattern.compile(
			"([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?", Pattern.CASE_INSENSITIVE);
	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;

	private long milliseconds = 0;
	private Date absoluteTime = null;

	public ICalDuration(String value) {
		String text = value != null ? value.trim() : "";
		Matcher m = DURATION.matcher(text);
		if (m.matches()) {
			// Example: "-P1DT2H" gives 86400000 + 7200000 = 93600000, negated to -93600000, which
			// is 26 hours before the start.
			milliseconds = number(m.group(2)) * WEEK + number(m.group(3)) * DAY + number(m.group(4)) * HOUR + number(m.group(5)) * MINUTE
					+ number(m.group(6)) * SECOND;
			if ("-".equals(m.group(1))) {
				milliseconds = -milliseconds;
			}
		} else {
			// Null when this fails as well, so getTime then falls back to the start itself.
			absoluteTime = parseDateTime(text);
		}
	}

	/**
	 * @return when the alarm goes off for an event starting at start
	 */
	public Date getTime(Date start) {
		// start may only be null when absoluteTime is set.
		return absoluteTime != null ? absoluteTime : new Date(start.getTime() + milliseconds);
	}

	private static long number(String digits) {
		// Digits beyond the range of long throw NumberFormatException out of the constructor.
		return digits != null ? Long.parseLong(digits) : 0;
	}

	/**
	 * A date-time ending in Z is UTC, otherwise local time, as ICalEvent reads its dates.
	 */
	private static Date parseDateTime(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		if (text.toUpperCase().endsWith("Z")) {
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		format.setLenient(false);
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
