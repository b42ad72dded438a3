package com.hg.hub;

import com.hg.swing.ReferencedAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AmClosure29 extends ReferencedAction {
	final TableEditor tableEditor;

	AmClosure29(TableEditor tableeditor, String s, ImageIcon imageicon,
			Object obj) {
		super(s, imageicon, obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		try {
			// Builds "rollback table <qualified name>" and sends it on the editor's connection,
			// then reloads the data.
			tableEditor.connection.execute(new StringBuffer().append("rollback table ")
					.append(tableEditor.getQualifiedName()).toString());
			tableEditor.refreshData();
		} catch (HgException hgexception) {
			com.hg.swing.ErrorHandler.showError(hgexception);
		}
	}
}
