/*
 * Tests the server window by starting the in-process server through the frame's server button on a
 * free port and connecting a socket to it. It then clicks the same button with a non-numeric port
 * text, which still stops the server. Last, the sqlhub button must show the manager's main window.
 */
package com.hg.hub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * 服务器窗口：按端口启动同一进程中的服务器，端口框里的错字不妨碍停止服务，
 * sqlhub按钮打开管理器主窗口
 */
public class DbServerFrameTest {
	@Test(timeout = 120000)
	public void startStopAndOpenManager() throws Exception {
		HubTestData.createDatabase();
		// Binding port 0 lets the system choose a free port, and closing the socket releases it so
		// the frame's server can bind it.
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		DbServerFrame.showFrame();
		DbServerFrame frame = DbServerFrame.serverFrame;
		JTextField portField = (JTextField) HubTestData.field(frame, "portField");
		AbstractButton serverButton = (AbstractButton) HubTestData.field(frame, "serverButton");
		portField.setText(String.valueOf(port));
		HubTestData.click(serverButton);
		assertTrue(frame.server.isStart());
		new Socket("localhost", port).close();

		portField.setText("x");
		HubTestData.click(serverButton);
		assertFalse(frame.server.isStart());

		HubTestData.click((AbstractButton) HubTestData.field(frame, "sqlhubButton"));
		assertTrue(SqlhubFrame.mainFrame.isShowing());
	}
}
