/*
 * A Logger2 that forwards each level to the org.apache.log4j logger named com.hg, so what appears
 * depends on the log4j setup for that name.
 */
package com.hg.util;

import org.apache.log4j.Logger;

/**
 * log4j日志，配置由Log.configure按系统属性log4j.*完成
 */
public class Log4jLogger implements Logger2 {

	private Logger logger = Logger.getLogger("com.hg");

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void error(String msg) {
		logger.error(msg);
	}
}
