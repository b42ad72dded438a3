package com.hg.hub;

import com.hg.swing.ReferencedAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AmClosure31 extends ReferencedAction {
	final TableEditor tableEditor;

	AmClosure31(TableEditor tableeditor, String s, ImageIcon imageicon,
			Object obj) {
		super(s, imageicon, obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		try {
			String s = tableEditor.getQualifiedName();
			// Inserts "$" before a trailing "@": "t@" becomes "t$@", while "t" becomes "t$".
			if (s.endsWith("@"))
				s = s.substring(0, s.length() - 1) + "$@";
			else
				s = s + "$";
			com.hg.swing.ResultViewer.show(tableEditor.connection.query("select * from " + s));
		} catch (HgException hgexception) {
			com.hg.swing.ErrorHandler.showError(hgexception);
		}
	}
}
