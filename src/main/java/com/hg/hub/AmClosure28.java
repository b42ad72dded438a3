package com.hg.hub;

import com.hg.swing.ReferencedAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AmClosure28 extends ReferencedAction {
	final TableEditor tableEditor;

	AmClosure28(TableEditor tableeditor, String s, ImageIcon imageicon,
			Object obj) {
		super(s, imageicon, obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		try {
			// Builds "commit table <qualified name>" and sends it on the editor's connection, then
			// reloads the data.
			tableEditor.connection.execute(new StringBuffer().append("commit table ")
					.append(tableEditor.getQualifiedName()).toString());
			tableEditor.refreshData();
		} catch (HgException hgexception) {
			com.hg.swing.ErrorHandler.showError(hgexception);
		}
	}
}
