package com.bellemex.exception;

/**
 * The exception is thrown when the SDK version is obsolete.
 */
public class ObsoleteSDKVersionException extends WSException {

	private static final String EXCEPTION_MESSAGE = "SDK version is too old, please update the sdk.";

	public ObsoleteSDKVersionException() {
		super(EXCEPTION_MESSAGE);
		// Mapped to DEPRECATED_SDK_ERROR, so callers can detect an outdated SDK without checking
		// the message.
		setExceptionType(ExceptionTypes.DEPRECATED_SDK_ERROR);
	}

	public ObsoleteSDKVersionException(String msg) {
		super(msg);
		setExceptionType(ExceptionTypes.DEPRECATED_SDK_ERROR);
	}
}
