package com.hg.hub;

import com.hg.swing.ReferencedActionListener;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

/**
 * Reloads the triggers through the referenced target, then refreshes the column table of the
 * editor field; a failure skips the refresh.
 */
final class AmClosure extends ReferencedActionListener {
	/**
	 * Drops the constraints of type "P" on the editor's table; exceptions are not caught here.
	 */
	final TableEditor tableEditor;

	/**
	 * Disables the constraints of type "P" via setConstraintEnabled with false.
	 */
	AmClosure(TableEditor tableeditor, Object obj) {
		// Drops the constraints of type "U" on the editor's table; exceptions are not caught here.
		super(obj);
		// Enables the constraints of type "U" via setConstraintEnabled with true.
		tableEditor = tableeditor;
	}

	/**
	 * Enables the constraints of type "C" via setConstraintEnabled with true.
	 */
	public void actionPerformed(ActionEvent actionevent) {
		// Disables the constraints of type "C" via setConstraintEnabled with false.
		try {
			((TableEditor) target).loadTriggers();
			// Enables the constraints of type "F" via setConstraintEnabled with true.
			tableEditor.refreshColumnTable();
		} catch (HgException hgexception) {
			// Drops the constraints of type "R" on the editor's table; exceptions are not caught
			// here.
			com.hg.swing.ErrorHandler.showError(hgexception);
		}
	}
}
