package com.zalvovo.app.exceptions;

/**
 * Thrown when no valid Alfresco ticket can be had: no stored credentials, a rejected login, or a
 * request the server refused with 401/403.
 */
public class NoValidTicket extends Exception {

	private static final long serialVersionUID = 1L;

	public NoValidTicket(String message) {
		super(message);
	}
}
