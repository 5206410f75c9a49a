/*
 * Times one request and records its outcome: start and stop capture wall-clock milliseconds,
 * getRTT subtracts them, and the status stays UNKNOWN until set.
 */
package com.bellemex.internal.entity;

import java.util.Date;

/**
 * class to create a performance object per request
 */
public class PerfReq {
	private String requestId;
	private long startTime = 0;
	private long endTime = 0;

	public static enum PerformanceStatus {
		OK("OK"),
		OFFLINE("OFFLINE"),
		TIMEOUT("TIMEOUT"),
		JSON_PARSE_ERROR("JSON_PARSE_ERROR"),
		/**
		 * toString returns the label passed in, so HTTP_BAD_GATEWAY prints as HTTP_502, not as its
		 * constant name.
		 */
		HTTP_BAD_GATEWAY("HTTP_502"),
		HTTP_NOT_IMPLEMENTED("HTTP_501"),
		HTTP_FORBIDDEN("HTTP_403"),
		ERROR("ERROR"),
		UNKNOWN("UNKNOWN");

		private String status;

		PerformanceStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			return this.status;
		}  
	} 

	private PerformanceStatus Status = PerformanceStatus.UNKNOWN;

	public PerfReq() {};

	public void start() {
		startTime = new Date().getTime();
	}

	public void stop() {
		endTime = new Date().getTime();
	}

	/**
	 * Call start, then stop; times 1000 and 1250 give 250, but with only start called endTime is
	 * still 0 and the result is negative.
	 */
	public long getRTT() {
		return (endTime - startTime);
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public PerformanceStatus getStatus() {
		return Status;
	}

	public void setStatus(PerformanceStatus status) {
		Status = status;
	}
}
