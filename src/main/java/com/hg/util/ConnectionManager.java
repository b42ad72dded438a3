/*
 * Keeps ConnectionCloser entries by id under the instance lock, and a daemon Timer thread closes
 * those whose isExpired returns true. get and put refresh an entry's access time through touch,
 * and put also overrides the entry's timeout when a manager-wide timeout is set. Entries leave the
 * map inside the lock but are closed outside it, so a slow close does not block other callers, and
 * close failures are only logged.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 连接管理：按标识保存ConnectionCloser，定时关闭并移除超时未访问的连接
 */
public class ConnectionManager {

	private Map entries = new HashMap();
	/**
	 * 统一的超时时限(毫秒)，0表示使用各连接自己的时限
	 */
	private long timeout = 0;

	public ConnectionManager() {
		this(0);
	}

	public ConnectionManager(long timeout) {
		this.timeout = timeout;
		// The sweep runs every timeout milliseconds when that is under a minute, and once a minute
		// otherwise. For example, a timeout of 30000 sweeps every 30 s, while 0 or 120000 sweep
		// every 60 s.
		long period = (timeout > 0 && timeout < 60000) ? timeout : 60000;
		// The timer is a daemon, so it does not keep the JVM running, and each manager starts its
		// own timer thread.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				closeExpired();
			}
		}, period, period);
	}

	/**
	 * 取连接对象并更新访问时间，不存在时返回null
	 */
	public synchronized Object get(String id) {
		ConnectionCloser c = (ConnectionCloser) entries.get(id);
		if (c == null) {
			return null;
		}
		c.touch();
		return c.target;
	}

	public synchronized void put(String id, ConnectionCloser closer) {
		if (timeout > 0) {
			closer.timeout = timeout;
		}
		closer.touch();
		// Putting an existing id replaces the entry without closing the old one.
		entries.put(id, closer);
	}

	public void register(String id, ConnectionCloser closer) {
		put(id, closer);
	}

	/**
	 * 移除并关闭连接，标识不存在时不做任何操作
	 */
	public void remove(String id) throws Exception {
		ConnectionCloser c;
		synchronized (this) {
			c = (ConnectionCloser) entries.remove(id);
		}
		if (c != null) {
			c.close();
		}
	}

	public void closeAll() {
		ArrayList list;
		synchronized (this) {
			list = new ArrayList(entries.values());
			entries.clear();
		}
		close(list);
	}

	/**
	 * 关闭并移除已超时的连接
	 */
	void closeExpired() {
		ArrayList list = new ArrayList();
		synchronized (this) {
			for (Iterator it = entries.values().iterator(); it.hasNext();) {
				ConnectionCloser c = (ConnectionCloser) it.next();
				if (c.isExpired()) {
					list.add(c);
					it.remove();
				}
			}
		}
		close(list);
	}

	private static void close(ArrayList list) {
		for (int i = 0; i < list.size(); i++) {
			try {
				((ConnectionCloser) list.get(i)).close();
			} catch (Exception e) {
				Log.error("关闭连接失败:" + e.getMessage());
			}
		}
	}
}
