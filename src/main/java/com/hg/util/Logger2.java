/*
 * A four-level logging contract; ConsoleLogger and Log4jLogger implement it.
 */
package com.hg.util;

/**
 * 日志输出接口，由Log按级别过滤后调用
 */
public interface Logger2 {
	public void debug(String msg);

	public void info(String msg);

	public void warn(String msg);

	public void error(String msg);
}
