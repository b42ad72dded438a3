/*
 * Lists the triggers of one schema from sys.trigger, or only those of a single table, and turns
 * form input into create trigger and drop trigger statements. queryRows reads displayMode and
 * tableName at each call, so they must be set before the panel queries. The add dialog is built on
 * first use and reused after that.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ChoiceBox;
import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.ScrollTextArea;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * 触发器列表：displayMode为1时只列出表tableName的触发器，否则列出整个模式的触发器。
 * 新建时输入名称、表、类型和内容，生成create trigger；删除即删除触发器。
 */
public class TriggerPanel extends BasePanel {
	/**
	 * Its toString() is the f_ds_name bind value in queryRows and the prefix of each created or
	 * dropped trigger name.
	 */
	protected SchemaNode schema;
	/** 所属的表 */
	public String tableName = "";
	/** 1：只列出tableName的触发器 */
	public int displayMode = 0;
	private EditDialog triggerDialog;

	public TriggerPanel(SchemaNode schema, DbSession conn) {
		super(conn, "触发器", false);
		this.schema = schema;
		editable = false;
		queryable = false;
		expanded = false;
	}

	public RowSet queryRows() throws HgException {
		String sql = "select f_name as trigger_name, f_set_name as table_name, f_type as trigger_type, f_source as source"
				+ " from sys.trigger where f_ds_name=?";
		// When displayMode is 1, the same query gets a second bind parameter that matches
		// f_set_name against tableName. Any other value lists every trigger of the schema.
		if (displayMode == 1) {
			return connection.query(sql + " and f_set_name=?", new Object[] { schema.toString(), tableName });
		}
		return connection.query(sql, new Object[] { schema.toString() });
	}

	/**
	 * Keys are the upper-case forms of the queryRows aliases, the same form revokeRole reads from
	 * a row, such as TRIGGER_NAME.
	 */
	public HashMap getColumnComments() {
		HashMap h = new HashMap();
		h.put("TRIGGER_NAME", "名称");
		h.put("TABLE_NAME", "表");
		h.put("TRIGGER_TYPE", "类型");
		h.put("SOURCE", "内容");
		return h;
	}

	/**
	 * 新建触发器：create trigger 模式.名称 for 表 type 类型 as 内容
	 */
	protected void addNew() throws HgException {
		// Only the first call builds the dialog. Later calls just show the same instance again.
		if (triggerDialog == null) {
			triggerDialog = new EditDialog() {
				{
					connection = TriggerPanel.this.connection;
					objectName = "触发器";
					buildUi();
				}

				protected void addFields() {
					items.add(new FormField("name", "名称", new SearchTextField()));
					items.add(new FormField("table", "表", new SearchTextField()));
					ChoiceBox typeBox = new ChoiceBox();
					typeBox.addItem("SQL");
					typeBox.addItem("JAVA");
					items.add(new FormField("type", "类型", typeBox));
					FormField source = new FormField("source", "内容", new ScrollTextArea());
					// source is the only field here marked required, and it gets weight 100.
					source.weight = 100;
					source.required = true;
					items.add(source);
				}

				protected void setupWindow() {
					setSize(400, 300);
				}

				protected void onShow() {
					super.onShow();
					setValue("table", tableName);
					setValue("type", "SQL");
				}

				protected String getTargetName() {
					return getFieldValue("name");
				}

				// Example: name t1, table orders, type SQL and source body give "create trigger
				// S.t1 for orders type SQL as body", where S is the schema text. Unlike the other
				// fields, source is read with getValue.
				protected String buildSql() {
					return "create trigger " + schema + "." + getFieldValue("name") + " for " + getFieldValue("table")
							+ " type " + getFieldValue("type") + " as " + getValue("source");
				}
			};
		}
		triggerDialog.showDialog();
	}

	/**
	 * 删除触发器
	 */
	protected void revokeRole(Row row) throws HgException {
		// The name is schema-qualified from the row's TRIGGER_NAME column. The table is not part
		// of the statement.
		connection.execute("drop trigger " + schema + "." + row.getString("TRIGGER_NAME"));
	}
}
