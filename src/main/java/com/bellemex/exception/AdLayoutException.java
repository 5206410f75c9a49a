package com.bellemex.exception;

/*
 * The exeption is thrown when an Ad size that does not fit into the screen size is been used.
 */
public class AdLayoutException extends WSException {

	private static final String EXCEPTION_MESSAGE = "Invalid Ad size.";

	/**
	 * Every constructor tags LAYOUT_ERROR, so callers can branch on getExceptionType.
	 */
	public AdLayoutException() {
		super(EXCEPTION_MESSAGE);
		setExceptionType(ExceptionTypes.LAYOUT_ERROR);
	}

	public AdLayoutException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.LAYOUT_ERROR);
	}
}
