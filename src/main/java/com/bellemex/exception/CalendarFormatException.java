package com.bellemex.exception;

/**
 * The exception is thrown when the calendar files are wrong.
 */
public class CalendarFormatException extends WSException {

	private static final String EXCEPTION_MESSAGE = "Invalid calendar files found.";

	public CalendarFormatException() {
		super(EXCEPTION_MESSAGE);
		// Reported as ICS_PARSE_ERROR whichever constructor is used.
		setExceptionType(ExceptionTypes.ICS_PARSE_ERROR);
	}

	public CalendarFormatException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.ICS_PARSE_ERROR);
	}
}
