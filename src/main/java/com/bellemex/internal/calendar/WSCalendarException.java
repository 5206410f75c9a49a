/*
 * Carries an error code and an optional argument name from calendar creation, and turns them into
 * a user-facing message. A new exception defaults to OK with an empty argument, and both values
 * can be changed after construction.
 */
package com.bellemex.internal.calendar;

public class WSCalendarException extends Exception {

	private String errorArgumentId = "";
	private ErrorCode errorCode = ErrorCode.OK;
	
	public static enum ErrorCode {

		OK,
		INVALID_CALENDAR_DATATYPE,
		INVALID_LONG,
		INAVLID_STRING,
		CALENDAR_EVENT_ADD_FAIL,
		CALENDAR_REMINDER_ADD_FAIL,
		ICS_PARSING_EXP, 
		NETWORK_EXCEPTION,
		IO_EXCEPTION,
		FILE_NOT_FOUND;
	};
	
	public WSCalendarException() {
		super();
	}
	public WSCalendarException(ErrorCode errorCode) {
		super();
		this.errorCode = errorCode;
	}
	
	/**
	 * The argument names the offending key or type, such as "reminder" or "JSON", and is inserted
	 * into the message.
	 */
	public WSCalendarException(ErrorCode errorCode, String errorArgumentId) {
		super();
		this.errorCode = errorCode;
		this.errorArgumentId = errorArgumentId;
	}
	public void setErrorArgumentId(String errorArgumentId) {
		this.errorArgumentId = errorArgumentId;
	}
	public String getErrorArgumentId() {
		return errorArgumentId;
	}
	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	/**
	 * For example, INVALID_LONG with "reminder" gives "Argument reminder is not a valid long
	 * datatype."
	 */
	public String getErrorMessage() {
		
		String errorMessage="";
		
		switch(errorCode) {

			case INVALID_CALENDAR_DATATYPE :
				errorMessage = "Argument is not a valid " + errorArgumentId + " object.";
				break;
				
			case INVALID_LONG :
				errorMessage = "Argument " + errorArgumentId + " is not a valid long datatype.";
				break;
				
			case INAVLID_STRING :
				errorMessage = "Argument " + errorArgumentId + " is not a valid String datatype.";
				break;
				
			case ICS_PARSING_EXP :
				errorMessage = "Not a valid ICS file.";
				break;
				
			case NETWORK_EXCEPTION :
				errorMessage = "Network exception occured.";
				break;
				
			case IO_EXCEPTION :
				errorMessage = "IO exception occured. Unable to read file.";
				break;
				
			case FILE_NOT_FOUND : 
				errorMessage = "File not found : " + errorArgumentId; 
				break;
				
			// OK, CALENDAR_EVENT_ADD_FAIL and CALENDAR_REMINDER_ADD_FAIL land here and produce an
			// empty message.
			default :
				break;
		}
		
		return errorMessage;
	}
	
}
