package com.hg.hub;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ReferencedActionListener;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.JTable;

final class AmClosure3 extends ReferencedActionListener {
	final TableEditor tableEditor;

	AmClosure3(TableEditor tableeditor, Object obj) {
		super(obj);
		tableEditor = tableeditor;
	}

	public void actionPerformed(ActionEvent actionevent) {
		TableEditor tableeditor = (TableEditor) target;
		JTable jtable = tableeditor.columnTable;
		// Nothing happens without a selection or unless the user confirms with YES.
		if (jtable.getSelectedRows().length > 0
				&& JOptionPane.showConfirmDialog(null,
						"\u786e\u5b9e\u8981\u5220\u9664\u5417?", "\u5220\u9664",
						0) == 0) {
			int ai[] = jtable.getSelectedRows();
			Row row = null;
			// Selected view indices are used directly as row indices of the model's row set.
			RowSet rowset = ((com.hg.swing.RowSetTableModel) jtable.getModel()).rowSet;
			for (int i = 0; i < ai.length; i++) {
				// Each column is dropped separately, so one failure shows an error and the loop
				// continues with the rest.
				try {
					row = rowset.get(ai[i]);
					tableeditor.dropColumn(row);
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
			// The completion message appears even when some drops failed.
			JOptionPane.showMessageDialog(null, "\u5220\u9664\u5b8c\u6210");
			tableEditor.refreshColumnTable();
		}
	}
}
