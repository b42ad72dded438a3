/*
 * Dialog that adds one column to a fixed schema.table. The form collects name, type, optional
 * sequence and a not-null flag, and buildSql turns them into a single alter table statement that
 * the base dialog executes.
 */
package com.hg.hub;

import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

import javax.swing.JCheckBox;

/**
 * 给表增加一个字段：alter table 模式.表 add 名称 类型 [sequence 序列] [not null]
 */
public class AddColumnPage extends EditDialog {
	protected String schemaName;
	protected String tableName;

	public AddColumnPage(String schema, String table, DbSession conn) {
		// These fields are set before buildUi because buildUi calls addFields and setupWindow, and
		// the title uses objectName.
		connection = conn;
		schemaName = schema;
		tableName = table;
		objectName = "字段";
		buildUi();
	}

	protected void addFields() {
		items.add(new FormField("name", "名称", new SearchTextField()));
		items.add(new FormField("type", "类型", new DataTypeComboBox()));
		items.add(new FormField("sequence", "序列", new SearchTextField()));
		items.add(new FormField("notnull", "非空", new JCheckBox("", false)));
	}

	protected void setupWindow() {
		setSize(300, 160);
	}

	protected String getTargetName() {
		return getFieldValue("name");
	}

	protected String buildSql() {
		StringBuffer sb = new StringBuffer("alter table ");
		sb.append(schemaName).append(".").append(tableName);
		sb.append(" add ");
		sb.append(getFieldValue("name")).append(" ");
		sb.append(getFieldValue("type"));
		// Example: name AGE, type value INT, an empty sequence and the box checked give "alter
		// table S.T add AGE INT not null".
		if (getFieldValue("sequence").length() > 0) {
			sb.append(" sequence ").append(getFieldValue("sequence"));
		}
		// Not null is added only when the check box field's value reads exactly "true".
		if (getFieldValue("notnull").equals("true")) {
			sb.append(" not null");
		}
		return sb.toString();
	}
}
