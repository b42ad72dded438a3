package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure10 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure10(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		tableEditor.dropConstraints("P");
	}
}
