/*
 * Drives the JDBC server window through its own Swing buttons. It binds port 0 and closes that
 * socket to learn a free port, starts the relay there and proves a TCP connection succeeds. It
 * then stops the relay and opens the manager window. Private components are reached by reflection.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.hub.SqlhubFrame;

import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * JDBC服务器窗口：按端口启动/停止中继服务器(端口框的错字不妨碍停止)，按钮按类名打开管理器
 */
public class JdbcServerFrameTest {

	/**
	 * The click runs on the event dispatch thread, and an empty task is then queued with
	 * invokeAndWait. Events run in order, so when invokeAndWait returns the click's handler has
	 * finished and the assertions see its effects.
	 */
	private static void click(final AbstractButton b) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test(timeout = 120000)
	public void startStopAndOpenManager() throws Exception {
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		JdbcServerFrame.showFrame();
		JdbcServerFrame frame = JdbcServerFrame.serverFrame;
		JTextField portField = (JTextField) field(frame, "portField");
		AbstractButton button = (AbstractButton) field(frame, "serverToggleButton");
		portField.setText(String.valueOf(port));
		click(button);
		assertTrue(frame.server.isStart());
		// A socket that connects shows the relay is really listening on the chosen port, not only
		// flagged as started.
		new Socket("localhost", port).close();

		portField.setText("x");
		click(button);
		assertFalse(frame.server.isStart());

		click((AbstractButton) field(frame, "sqlHubButton"));
		assertTrue(SqlhubFrame.mainFrame.isShowing());
	}
}
