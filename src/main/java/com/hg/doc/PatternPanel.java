/*
 * Makes a path field whose reset action opens the border dialog with the current text. Only when
 * the dialog is confirmed does it store the new pattern and fire a change.
 */
package com.hg.doc;

import com.hg.swing.PathField;

/**
 * 边框线属性的编辑器: 按钮打开边框线对话框.
 */
public class PatternPanel extends PathField {
	public PatternPanel() {
		super("");
	}

	protected void onReset() {
		PatternDialog dialog = new PatternDialog();
		dialog.setPattern(getText());
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (dialog.confirmed) {
			setText(dialog.getPattern());
			fireChanged();
		}
	}
}
