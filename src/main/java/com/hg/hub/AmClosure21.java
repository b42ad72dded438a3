package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure21 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure21(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		tableEditor.setConstraintEnabled("F", false);
	}
}
