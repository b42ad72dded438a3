/*
 * Text area with drag enabled and the shared edit popup menu installed; the no-argument form
 * starts empty.
 */
package com.hg.swing;

import javax.swing.JTextArea;

public class TextArea extends JTextArea {
	public TextArea(String text) {
		super(text);
		
		setDragEnabled(true);
		
		// 安装右键处理
		EditPopupMenu.install(this);
	}
	
	public TextArea() {
		this("");
	}
}
