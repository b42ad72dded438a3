package com.hg.hub;

import com.hg.swing.ReferencedAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AmClosure30 extends ReferencedAction {
	final TableEditor tableEditor;

	AmClosure30(TableEditor tableeditor, String s, ImageIcon imageicon,
			Object obj) {
		super(s, imageicon, obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		try {
			// Sends "alter table <qualified name> reload", then refreshes the data.
			tableEditor.connection.execute(new StringBuffer().append("alter table ").append(
					tableEditor.getQualifiedName()).append(" reload")
					.toString());
			tableEditor.refreshData();
		} catch (HgException hgexception) {
			com.hg.swing.ErrorHandler.showError(hgexception);
		}
	}
}
