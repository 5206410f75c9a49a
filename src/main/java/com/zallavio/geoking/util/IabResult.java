package com.zallavio.geoking.util;

/**
 * The outcome of a billing operation: the response code (0 = OK, the Play billing codes, or one of
 * IabHelper's own negative codes) and a message for the user.
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is kept in the message, for example "User canceled. (response: -1005)".
		mMessage = message + " (response: " + response + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		// Only 0 succeeds; the helper's negative codes and every other store code are failures.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
