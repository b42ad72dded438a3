package com.hg.hub;

import com.hg.swing.ReferencedActionListener;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

final class AmClosure2 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure2(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		try {
			String s = JOptionPane
					.showInputDialog(null, "\u5b57\u6bb5\u6570\u91cf");
			// A cancelled dialog returns null and does nothing.
			if (s != null) {
				int i = 0;
				try {
					// Unparsable input shows an error and leaves i at 0, so no columns are added.
					i = Integer.parseInt(s);
				} catch (Exception exception) {
					com.hg.swing.ErrorHandler.showError(exception);
				}
				if (i > 0)
					((TableEditor) target).addColumns(i);
				// The column table is refreshed even when nothing was added.
				tableEditor.refreshColumnTable();
			}
		} catch (HgException hgexception) {
			com.hg.swing.ErrorHandler.showError(hgexception);
		}
	}
}
