package com.bellemex.exception;

/**
 * The exception is thrown when there is a media error.
 */
public class MediaException extends WSException {

	private static final String EXCEPTION_MESSAGE = "Media error occured.";

	public MediaException() {
		// Both constructors tag MEDIA_ERROR; the no-arg one uses the default message.
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.MEDIA_ERROR);
	}

	public MediaException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.MEDIA_ERROR);
	}
}
