package com.hg.hub;

import com.hg.swing.ReferencedAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AmClosure27 extends ReferencedAction {
	final TableEditor tableEditor;

	AmClosure27(TableEditor tableeditor, String s, ImageIcon imageicon,
			Object obj) {
		super(s, imageicon, obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		try {
			// The data panel is shown before loading so the refreshed rows land in a visible view.
			tableEditor.showDataPanel();
			tableEditor.refreshData();
		} catch (HgException hgexception) {
			com.hg.swing.ErrorHandler.showError(hgexception);
		}
	}
}
