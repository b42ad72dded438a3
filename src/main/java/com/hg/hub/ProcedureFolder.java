/*
 * Panel listing the stored procedures of one schema from sys.v_procedure, filtered by the schema's
 * userName and any extra condition. addNew opens a new FilterPanel each time, and revokeRole drops
 * the named procedure.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

/**
 * 一个模式的存储过程列表
 */
public class ProcedureFolder extends BasePanel {
	public SchemaNode schema;

	public ProcedureFolder(SchemaNode schema, DbSession conn) {
		super(conn, "存储过程", false);
		this.schema = schema;
		expanded = false;
	}

	public RowSet queryRows() throws HgException {
		String sql = "select * from sys.v_procedure where schema_name=?";
		if (extraWhere.length() > 0) {
			// The parentheses keep an or inside the extra condition from escaping the schema
			// filter: "a or b" becomes "schema_name=? and (a or b)".
			sql += " and (" + extraWhere + ")";
		}
		return connection.query(sql + " order by proc_name", new Object[] { schema.userName });
	}

	/**
	 * 新建存储过程
	 */
	protected void addNew() throws HgException {
		FilterPanel dialog = new FilterPanel(schema, connection);
		dialog.showDialog();
	}

	protected void revokeRole(Row row) throws HgException {
		connection.execute("drop procedure " + schema.userName + "." + row.getString("PROC_NAME"));
	}
}
