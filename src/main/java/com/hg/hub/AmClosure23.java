package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure23 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure23(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		tableEditor.setConstraintEnabled("R", true);
	}
}
