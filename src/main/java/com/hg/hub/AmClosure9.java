package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure9 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure9(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		try {
			// Catches any Exception, not just HgException, and shows it.
			tableEditor.addCheckConstraint();
		} catch (Exception exception) {
			com.hg.swing.ErrorHandler.showError(exception);
		}
	}
}
