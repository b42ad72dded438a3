/*
 * Form for creating a view in a schema: a name, an optional refresh delay and query text become
 * one create view statement run by the base dialog.
 */
package com.hg.hub;

import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.ScrollTextArea;
import com.hg.swing.SearchTextField;

/**
 * 新建视图：create view 模式.名称 [delay 刷新间隔] as 查询语句
 */
public class CreateViewForm extends EditDialog {
	protected SchemaNode schema;

	public CreateViewForm(SchemaNode schema, DbSession conn) {
		connection = conn;
		this.schema = schema;
		objectName = "视图";
		buildUi();
	}

	protected void addFields() {
		items.add(new FormField("name", "名称", new SearchTextField()));
		items.add(new FormField("delay", "刷新间隔", new SearchTextField()));
		FormField sql = new FormField("sql", "查询语句", new ScrollTextArea());
		// Weight 100 gives the query text area the spare height; it is required along with the
		// name.
		sql.weight = 100;
		sql.required = true;
		items.add(sql);
	}

	protected void setupWindow() {
		setSize(400, 300);
	}

	protected String getTargetName() {
		return getFieldValue("name");
	}

	protected String buildSql() {
		// Example: schema S, name V, delay 60 and query "select 1" give "create view S.V delay 60
		// as select 1"; an empty delay drops the delay clause.
		StringBuffer sb = new StringBuffer("create view ");
		sb.append(schema).append(".").append(getFieldValue("name"));
		if (getFieldValue("delay").length() > 0) {
			sb.append(" delay ").append(getFieldValue("delay"));
		}
		sb.append(" as ").append(getFieldValue("sql"));
		return sb.toString();
	}
}
