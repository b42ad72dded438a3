/*
 * Reports the login state by asking the frame's server connection on each call, and keeps no flag
 * of its own.
 */
package com.hg.doc;

/**
 * 服务器登录身份: 由服务器页(MainFrame)持有.
 */
public class Principal {
	public DocBuilder owner;
	private final MainFrame frame;

	public Principal(MainFrame frame) {
		this.frame = frame;
	}

	public boolean isLoggedIn() {
		return frame.serverConnection.isConnected();
	}
}
