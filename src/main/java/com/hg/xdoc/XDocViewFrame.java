/*
 * Launches the viewer in a window that exits the JVM when closed.
 */
package com.hg.xdoc;

import com.hg.util.SysManager;

import javax.swing.JFrame;

/**
 * XBuilder文档查看器主起动类。
 */
public class XDocViewFrame extends JFrame{
	public XDocViewFrame() {
		super("XDOC查看器");
		XDocViewer viewer = new XDocViewer();
		getContentPane().add(viewer);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	public static void main(String[] args) {
		SysManager.init();
		XDocViewFrame app = new XDocViewFrame();
		app.setVisible(true);
		// 800x600 is the restored size; the frame then opens maximized.
		app.setBounds(0, 0, 800, 600);
		app.setExtendedState(JFrame.MAXIMIZED_BOTH);
	}
}
