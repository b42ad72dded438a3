/*
 * A modal dialog showing scrollable text with a single OK button that hides it; the static helpers
 * build a new dialog for each message.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * <p>
 * 显示消息
 * </p>
 * 
 */
public class MessageDialog extends BaseDialog {
	public ScrollTextArea textView = new ScrollTextArea();

	protected JPanel createButtonPanel() {
		JPanel panel = new JPanel();

		JButton button = new JButton("确定", Resource.getIcon("ok"));
		// The listener holds the dialog as its target and only hides it; it does not dispose it.
		button.addActionListener(new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				((MessageDialog) target).setVisible(false);
			}
		});
		panel.add(button);
		return panel;
	}

	public MessageDialog() {
		getContentPane().add(textView, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(380, 230);
		centerOnScreen();
		setModal(true);
	}

	public static void showMessage2(String strMessage) {
		showMessageWithTitle(null, strMessage);
	}
	
	/**
	 * A null title falls back to the generic info title; the caret goes to 0 so the text shows
	 * from the top, and because the dialog is modal, setVisible blocks until it closes.
	 */
	public static void showMessageWithTitle(String strTitle, String text) {
		MessageDialog dialog=new MessageDialog();
		dialog.setTitle(strTitle==null?"信息":strTitle);
		dialog.textView.setText(text);
		dialog.textView.textArea.setCaretPosition(0);
		dialog.setVisible(true);
	}
} // class
