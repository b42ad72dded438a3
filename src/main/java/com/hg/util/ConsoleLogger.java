/*
 * A Logger2 that prefixes each message with its level, sending debug and info to standard output
 * and warn and error to standard error.
 */
package com.hg.util;

/**
 * 控制台日志：调试及信息输出到标准输出，警告及错误输出到标准错误
 */
public class ConsoleLogger implements Logger2 {

	public void debug(String msg) {
		System.out.println("[DEBUG] " + msg);
	}

	public void info(String msg) {
		System.out.println("[INFO] " + msg);
	}

	public void warn(String msg) {
		System.err.println("[WARN] " + msg);
	}

	public void error(String msg) {
		System.err.println("[ERROR] " + msg);
	}
}
