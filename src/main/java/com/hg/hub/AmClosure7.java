package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure7 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure7(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		// Runs addForeignKey; exceptions are not caught here.
		tableEditor.addForeignKey();
	}
}
