package com.bellemex.exception;

/**
 * The exception is thrown when there are too many concurrent request to the server.
 */
public class BandwidthExceedException extends WSException {

	private static final String EXCEPTION_MESSAGE = "Too many concurrent request to the server.";

	public BandwidthExceedException() {
		super(EXCEPTION_MESSAGE);
		// The type is set after super() because WSException takes only a message; unset, it stays
		// null.
		setExceptionType(ExceptionTypes.CONNECTION_LIMIT_ERROR);
	}

	public BandwidthExceedException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.CONNECTION_LIMIT_ERROR);
	}
}
