package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure5 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure5(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		// Calls addKey with true, where AmClosure6 passes false.
		tableEditor.addKey(true);
	}
}
