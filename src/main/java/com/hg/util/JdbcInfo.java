/*
 * A plain holder for the four values needed to open a JDBC connection.
 */
package com.hg.util;

/**
 * JDBC连接信息
 */
public class JdbcInfo {
	public String driver;
	public String url;
	public String user;
	public String password;
}
