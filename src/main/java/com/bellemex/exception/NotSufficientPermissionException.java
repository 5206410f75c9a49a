package com.bellemex.exception;

/**
 * Happens when there is insufficient permission given to the application.
 */
public class NotSufficientPermissionException extends WSException {

	private static final String EXCEPTION_MESSAGE = "Not enough permission is given to the application.";

	public NotSufficientPermissionException() {
		super(EXCEPTION_MESSAGE);
		// Both constructors set PERMISSIONS_ERROR, so the type never depends on which message was
		// passed.
		setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
	}

	public NotSufficientPermissionException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
	}
}
