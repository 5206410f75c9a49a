package com.bellemex.exception;

/**
 * Happens when no SID code is found for the application.
 */
public class NoSIDFoundException extends WSException {

	private static final String EXCEPTION_MESSAGE = "No SID found!";

	/**
	 * Also SDK_ERROR; the default message is used when no detail is given.
	 */
	public NoSIDFoundException() {
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.SDK_ERROR);
	}

	public NoSIDFoundException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.SDK_ERROR);
	}
}
