/*
 * Shows a modal dialog that pairs each source field with a column of the named table, then turns
 * the chosen target columns into the head of an insert statement. The constructor builds a
 * two-column table backed by a RowSet. Column 0 holds the target name and is edited through a
 * drop-down of every target field name. Column 1 holds the source name and is listed in
 * noEditColumns. buildInsertSql and buildColumnList read the edited RowSet back through the table
 * model, so they depend on mappingTable, which the constructor creates.
 */
package com.hg.swing.browser;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.BaseDialog;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ErrorHandler;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * 列匹配对话框
 */
public class ColumnMappingDialog extends BaseDialog {
	ArrayList targetFields;
	
	ArrayList sourceFields;
	
	String tableName;
	
	JTable mappingTable;

	/**
	 * 构造函数
	 */
	public ColumnMappingDialog(String tableName, ArrayList targetFields, ArrayList sourceFields) {
		this.targetFields = targetFields;
		this.sourceFields = sourceFields;
		this.tableName = tableName;
		JPanel panel = createMappingPanel();
		panel.setBorder(BorderFactory.createEtchedBorder());
		getContentPane().add(panel, "Center");
		getContentPane().add(createButtonPanel(), "South");

		setSize(400, 300);
		centerOnScreen();
		setTitle("列匹配");
		setModal(true);
	}

	
	/**
	 * 创建列匹配面板
	 */
	protected JPanel createMappingPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());		
		ArrayList fields = new ArrayList();
		fields.add(new Field("TAR_FIELD_NAME"));
		fields.add(new Field("SRC_FIELD_NAME"));
		HashMap aliases = new HashMap();
		ChoiceBox choiceBox = new ChoiceBox();
		aliases.put("TAR_FIELD_NAME", "表<" + tableName + ">字段");
		aliases.put("SRC_FIELD_NAME", "查询字段");
		RowSet rs = new RowSet(fields);
		// One row per source field, pre-filled by position: with 3 source fields and 2 target
		// fields, rows 0 and 1 get targets 0 and 1, and row 2 gets no target name until the user
		// picks one.
		for (int i = 0; i < sourceFields.size(); i++) {
			try {
				Row r = rs.add();
				r.set("SRC_FIELD_NAME", ((Field) sourceFields.get(i)).name);
				if (i < targetFields.size()) {
					r.set("TAR_FIELD_NAME", ((Field) targetFields.get(i)).name);		
				}
			} catch (HgException e) {
				// A failure is reported per row, and the loop goes on with the next source field.
				ErrorHandler.showError(null, e);
			}
		}
		// The drop-down lists all target fields, so any target can be chosen for any row, and one
		// target can be chosen for several rows.
		for (int i = 0; i < targetFields.size(); i++) {
			choiceBox.addItem(((Field) targetFields.get(i)).name);
		}
		RowSetTableModel m = new RowSetTableModel(rs);
		m.aliases = aliases;
		m.noEditColumns = new int[]{1};
		mappingTable = new JTable(m);
		mappingTable.setRowHeight(20);
		// Only column 0 gets the combo-box editor, so the user remaps targets while the source
		// order stays fixed.
		mappingTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(choiceBox));
		JScrollPane scrollPane = new JScrollPane(mappingTable);
		panel.add(scrollPane, BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * 建立插入SQL语句
	 */
	public String buildInsertSql() {
		StringBuffer sql = new StringBuffer();
		// Yields only the table name and column list, e.g. "insert into T (ID, NAME) ", with no
		// values or select part.
		sql.append("insert into ").append(buildColumnList());
		return sql.toString();
	}

	/**
	 * 建立insert语句中的列列表
	 */
	public String buildColumnList() {
		StringBuffer s = new StringBuffer();
		s.append(tableName).append(" (");
		RowSetTableModel m = (RowSetTableModel) mappingTable.getModel();
		RowSet rowSet = m.rowSet;
		try {
			// Each row adds its column 0 value, the target name, in row order, separated by ", ".
			for (int i = 0; i < rowSet.size(); i++) {
				Row r = rowSet.get(i);
				if (i > 0) {
					s.append(", ");
				}
				s.append(r.get(0));
			}
			s.append(") ");
		} catch (HgException e) {
		}
		return s.toString();
	}
	
}
