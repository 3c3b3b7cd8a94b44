package com.zalvovo.app.sync;

/**
 * Holds the outcome of a web call: on success, result is the response body as a String.
 */
public class Result {

	public Object result;
}
