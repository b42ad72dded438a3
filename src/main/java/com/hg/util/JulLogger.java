/*
 * Sends Logger2 messages to the java.util.logging root logger: error maps to severe, warn to
 * warning, debug to fine and info to info.
 */
package com.hg.util;

import java.util.logging.Logger;

/**
 * Wrapper class for use with java.util.logging.
 */
public class JulLogger implements Logger2 {

	private Logger logger;

	public JulLogger() {
		logger = Logger.getLogger("");
	}

	public void error(String msg) {

		logger.severe(msg);
	}

	public void debug(String msg) {
		logger.fine(msg);
	}

	public void warn(String msg) {
		logger.warning(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

}
