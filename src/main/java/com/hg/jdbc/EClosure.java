/*
 * Timer task whose each run calls keepAlive on the socket connection given at construction.
 */
package com.hg.jdbc;

import java.util.TimerTask;

/**
 定时保持TCP连接的任务.
*/
class EClosure extends TimerTask {

	private SocketConnection conn;

	public EClosure(SocketConnection conn) {
		this.conn = conn;
	}

	public void run() {
		conn.keepAlive();
	}
}
