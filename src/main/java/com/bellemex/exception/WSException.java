package com.bellemex.exception;

/**
 * The common exception class which will be extended by all the exception for this sdk. The super
 * class can be used to catch all the exceptions of the SDK.
 */
public class WSException extends Exception {

	/**
	 * Null unless a subclass or caller sets it; this class's constructor never assigns it.
	 */
	private ExceptionTypes exceptionType;

	public WSException(String msg) {
		super(msg);
	}

	public ExceptionTypes getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(ExceptionTypes exceptionType) {
		this.exceptionType = exceptionType;
	}

}
