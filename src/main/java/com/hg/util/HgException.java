/*
 * A checked exception used by the utilities, with helpers that turn any Throwable into text: the
 * full printed stack trace, or the messages along the cause chain.
 */
package com.hg.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 系统异常
 */
public class HgException extends Exception {
	private static final long serialVersionUID = 1L;

	public HgException() {
		super();
	}

	public HgException(String msg) {
		super(msg);
	}

	public HgException(Throwable cause) {
		// Uses the cause's message rather than its toString, so the cause's class name is not
		// prefixed.
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public HgException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * 异常的完整堆栈信息
	 */
	public String getStackTraceMsg() {
		return getStackTraceMsg(this);
	}

	public static String getStackTraceMsg(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * 异常信息及其原因链
	 */
	public static String getStackMsg(Throwable e) {
		StringBuffer sb = new StringBuffer();
		while (e != null) {
			if (sb.length() > 0) {
				sb.append("\n  ");
			}
			// A null message falls back to toString, and the walk stops at a cause that is its own
			// cause. For example, a chain of two gives "outer\n  inner".
			sb.append(e.getMessage() == null ? e.toString() : e.getMessage());
			Throwable c = e.getCause();
			e = (c == e) ? null : c;
		}
		return sb.toString();
	}
}
