package com.hg.hub;

import com.hg.swing.ReferencedAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

final class AmClosure26 extends ReferencedAction {
	final TableEditor tableEditor;

	AmClosure26(TableEditor tableeditor, String s, ImageIcon imageicon,
			Object obj) {
		super(s, imageicon, obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		try {
			// Return value 0 is the YES option; the delete uses the editor's current where clause,
			// so it removes every matching row.
			if (JOptionPane
					.showConfirmDialog(null,
							"\u786e\u5b9e\u8981\u5220\u9664\u5417?",
							"\u6279\u91cf\u5220\u9664", 0) == 0)
				tableEditor.connection
						.execute(new StringBuffer().append("delete from ")
								.append(tableEditor.getQualifiedName())
								.append(tableEditor.getWhereClause()).toString());
			// Data is refreshed whether or not the user confirmed.
			tableEditor.refreshData();
		} catch (HgException hgexception) {
			com.hg.swing.ErrorHandler.showError(hgexception);
		}
	}
}
