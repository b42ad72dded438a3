package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure4 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure4(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		// Runs alterColumn; exceptions are not caught here.
		tableEditor.alterColumn();
	}
}
