/*
 * Wraps a target together with the time it was last touched. isExpired turns true once more than
 * timeout milliseconds (30 minutes by default) pass without a touch; refresh and close do nothing
 * unless overridden.
 */
package com.hg.util;

/**
 *<pre>
 * 带访问时间戳和超时时限的缓存值
 * 超过超时时限未被访问即视为过期
 *</pre>
 */
public class ConnectionCloser {
	/**
	 * 上次访问时间戳
	 */
	private long timestamp;
	/**
	 * 该缓直超时最大时限，单位毫秒
	 */
	public long timeout = 1800000l;
	/**
	 * 此缓值
	 */
	public Object target;

	public ConnectionCloser(Object value) {
		this.target = value;
		touch();
	}

	public void touch() {
		//更新访问时间戳为当前时间
		timestamp = System.currentTimeMillis();
	}

	public boolean isExpired() {
		return (System.currentTimeMillis() - timestamp > timeout);
	}

	/**
	 *重加载缓存值，默认不做任何操作
	 */
	public void refresh() throws Exception {
	}

	/**
	 * 关闭缓存值，由ConnectionManager在移除或超时时调用，默认不做任何操作
	 */
	public void close() throws Exception {
	}
	
}
