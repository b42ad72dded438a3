package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure6 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure6(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		// Calls addKey with false, where AmClosure5 passes true.
		tableEditor.addKey(false);
	}
}
