package com.hg.util;

import java.sql.SQLException;

/**
 * Application-specific exception class.
 */
public class RemoteException extends SQLException {

	private String causeText;
	
	/**
	 * Class constructor.
	 */
	public RemoteException(String message, String causeText) {
		super(message);
		this.causeText = causeText;
	}

	/**
	 * Gets a cause as an exception instance.
	 */
	public Throwable getCause() {
		// Builds a new Exception from the text on each call; it carries no original stack trace.
		return new Exception(causeText);
	}
	
}
