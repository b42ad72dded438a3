/*
 * Supplies the username and password given at construction to JavaMail each time a session
 * requests authentication.
 */
package com.hg.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SmtpAuthenticator extends Authenticator {
	private String username;
	private String password;

	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(this.username, this.password);
	}

	public SmtpAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
