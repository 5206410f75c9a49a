package com.bellemex.exception;

/**
 * The exception is thrown when a queue is full.
 */
public class QueueOverflowException extends WSException {

	private static final String EXCEPTION_MESSAGE = "Queue is full.";

	public QueueOverflowException() {
		super(EXCEPTION_MESSAGE);
		// Reported as a generic SDK_ERROR; callers tell it apart only by class.
		setExceptionType(ExceptionTypes.SDK_ERROR);
	}

	public QueueOverflowException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.SDK_ERROR);
	}
}
