package com.hg.hub;

import com.hg.swing.ReferencedActionListener;

import java.awt.event.ActionEvent;

final class AmClosure20 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure20(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		tableEditor.setConstraintEnabled("F", true);
	}
}
