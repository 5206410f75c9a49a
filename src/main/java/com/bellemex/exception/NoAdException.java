package com.bellemex.exception;

/**
 * Happens when the loading of the ad has started and no ad has been received.
 */
public class NoAdException extends WSException {

	private static final String EXCEPTION_MESSAGE = "No ad received";

	public NoAdException() {
		super(EXCEPTION_MESSAGE);
		// Shares SDK_ERROR with other exceptions; use instanceof to tell them apart.
		setExceptionType(ExceptionTypes.SDK_ERROR);
	}

	public NoAdException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.SDK_ERROR);
	}
}
