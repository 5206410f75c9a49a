package com.bellemex.exception;

/**
 * All the possible types of exceptions that can be thrown on the SDK.
 */
public enum ExceptionTypes {
	SDK_ERROR("SDK_ERROR"),

	NETWORK_ERROR("NETWORK_ERROR"),

	ICS_PARSE_ERROR("ICS_PARSE_ERROR"),

	MEDIA_ERROR("MEDIA_ERROR"),

	PERMISSIONS_ERROR("PERMISSIONS_ERROR"),

	LAYOUT_ERROR("LAYOUT_ERROR"),

	DEPRECATED_SDK_ERROR("DEPRECATED_SDK_ERROR"),

	CONNECTION_LIMIT_ERROR("CONNECTION_LIMIT_ERROR"),

	HTTP_ERROR("HTTP_ERROR"),

	JSON_PARSE_ERROR("JSON_PARSE_ERROR");

	/**
	 * toString returns this string, which for every constant equals its name, so toString matches
	 * name().
	 */
	private String exceptionType;

	ExceptionTypes(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	@Override
	public String toString() {
		return exceptionType;
	}
}
