/*
 * Read-only panel listing the indexes of a schema from sys.index, optionally narrowed to one
 * table. The query aliases match the column comment keys and the name used by revokeRole, which
 * drops the index in the schema.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * 索引列表：level为1时只列出表tableName的索引，否则列出整个模式的索引；删除即删除索引
 */
public class IndexPage extends BasePanel {
	protected SchemaNode schema;
	/** 所属的表或视图 */
	public String tableName = "";
	/** 1：只列出tableName的索引 */
	public int level = 0;

	public IndexPage(SchemaNode schema, DbSession conn) {
		super(conn, "索引", false);
		this.schema = schema;
		// Editing, inserting, querying and expanding are all off, so the tree shows this node as a
		// leaf.
		editable = false;
		insertable = false;
		queryable = false;
		expanded = false;
	}

	public RowSet queryRows() throws HgException {
		String sql = "select f_name as index_name, f_set_name as table_name, f_fields as fields from sys.index where f_ds_name=?";
		// Any level other than 1 lists every index of the schema.
		if (level == 1) {
			return connection.query(sql + " and f_set_name=?", new Object[] { schema.toString(), tableName });
		}
		return connection.query(sql, new Object[] { schema.toString() });
	}

	public HashMap getColumnComments() {
		HashMap h = new HashMap();
		h.put("INDEX_NAME", "名称");
		h.put("TABLE_NAME", "表");
		h.put("FIELDS", "字段");
		return h;
	}

	/**
	 * 删除索引
	 */
	protected void revokeRole(Row row) throws HgException {
		connection.execute("drop index " + schema + "." + row.getString("INDEX_NAME"));
	}
}
