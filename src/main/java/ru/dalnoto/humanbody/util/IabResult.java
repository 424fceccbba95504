/*
 * Immutable. Success means exactly IabHelper.OK, so a cancel (1) is a failure just like an error.
 */
package ru.dalnoto.humanbody.util;

/** The outcome of a billing call: a billing v3 response code (0 is OK) and a message. */
public class IabResult {
	final int mResponse;
	final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
