/*
 * Holds one SQL text together with a count of how often it was accessed.
 */
package com.hg.util;

/**
 * SQL语句缓存项
 */
public class SqlCacheItem {
	public String sql;
	/**
	 * 访问次数
	 */
	public int accessTimes;
}
