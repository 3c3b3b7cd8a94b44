package com.zalvovo.app.exceptions;

/**
 * Thrown in case of an http exception: the server answered with an unexpected status code.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}
}
