package com.bellemex.exception;

/**
 * The exception is thrown when there is a error with your network connection.
 */
public class NetworkException extends WSException {

	private static final String EXCEPTION_MESSAGE = "No network connection found.";
	/**
	 * Stays 0 unless the two-argument constructor is used, so 0 means no status code was supplied.
	 */
	private int statusCode;

	public NetworkException() {
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.NETWORK_ERROR);
	}

	public NetworkException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.NETWORK_ERROR);
	}

	public NetworkException(String msg, int statusCode) {
		super(msg);
		setExceptionType(ExceptionTypes.NETWORK_ERROR);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
