package com.zalvovo.app.exceptions;

/**
 * Thrown in case no internet connection is available.
 */
public class NoInternetConnection extends Exception {

	private static final long serialVersionUID = 1L;

	public NoInternetConnection(String message) {
		super(message);
	}
}
