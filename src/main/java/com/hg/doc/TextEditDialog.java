/*
 * Modal dialog for editing a form field's full text in a large text area with line wrapping.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.FormField;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 在大的文本框中编辑一个字段(文本框或编辑器)的全部文字.
 */
public class TextEditDialog extends BaseDialog {
	private final JTextArea textArea = new JTextArea();

	public TextEditDialog() {
		setTitle("编辑文本");
		setModal(true);
		textArea.setLineWrap(true);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(500, 360);
	}

	/** 编辑字段的文字, 确定后写回 */
	public void editField(FormField field) {
		textArea.setText(field.getValue2());
		textArea.setCaretPosition(0);
		setLocationRelativeTo(getOwner());
		// Blocks until the modal dialog closes. The text is written back only when the dialog was
		// confirmed, so cancelling leaves the field unchanged.
		setVisible(true);
		if (confirmed) {
			field.setValue2(textArea.getText());
		}
	}
}
