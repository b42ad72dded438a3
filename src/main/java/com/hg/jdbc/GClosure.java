/*
 * Timer task whose each run calls checkConnection on the HTTP connection given at construction.
 */
package com.hg.jdbc;

import java.util.TimerTask;

/**
 定时保持HTTP连接的任务.
*/
class GClosure extends TimerTask {

	private HttpConnection conn;

	public GClosure(HttpConnection conn) {
		this.conn = conn;
	}

	public void run() {
		conn.checkConnection();
	}
}
