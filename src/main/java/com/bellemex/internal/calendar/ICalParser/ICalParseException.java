package com.bellemex.internal.calendar.ICalParser;

import com.bellemex.exception.CalendarFormatException;

/**
 * Thrown when a text holds no iCalendar data that can be read; reported as ICS_PARSE_ERROR.
 */
public class ICalParseException extends CalendarFormatException {

	/**
	 * Carries no message; the type alone says what went wrong.
	 */
	public ICalParseException() {
		super();
	}
}
