package com.sysavel.doubleubingo.iab.util;

/**
 * Thrown by synchronous billing calls; carries the failing IabResult.
 */
public class IabException extends Exception {
	private final IabResult result_;

	public IabException(int response, String message) {
		super(message);
		result_ = new IabResult(response, message);
	}

	public IabResult getResult() {
		return result_;
	}
}
