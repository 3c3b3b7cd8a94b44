package com.zalvovo.app.exceptions;

/**
 * Thrown in case this application is out of date (the server answered 426 Upgrade Required).
 */
public class AppOutOfDate extends Exception {

	private static final long serialVersionUID = 1L;

	public AppOutOfDate(String message) {
		super(message);
	}
}
