/*
 * Relation node whose columns come from the JDBC DatabaseMetaData of the session's connection
 * instead of the system column views. The owning schema's name and this node's name select the
 * table, and the inherited loadChildren turns the fields into leaf nodes.
 */
package com.hg.swing.browser;

import com.hg.data.Field;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 通过JDBC元数据取得字段的关系结点
 */

public class JdbcColumnNode extends RelationNode {
	
	/**
	 * 构造函数
	 * @param app 应用程序窗口
	 * @param schema Schema结点
	 * @param name 结点名称
	 */
	public JdbcColumnNode(DbSession app, SchemaNode schema, String name) {
		super(app, schema, KIND_VIEW, name);
	}
	
	/**
	 * 装载字段集
	 * @return 字段集
	 * @throws HgException
	 */	
	public ArrayList loadFields() throws HgException {
		ArrayList fields = new ArrayList();
		try {
			Connection con = app.getConnection();					
			// A null catalog does not narrow the search, and a null column pattern returns all
			// columns. The schema and table arguments are LIKE patterns, so "_" or "%" in a name
			// acts as a wildcard.
			ResultSet columns = con.getMetaData().getColumns(null, schema.name, name, null);
			while (columns.next()) {
				Field f = new Field(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"));
				fields.add(f);
			}
		} catch (SQLException e) {
			// Only the SQLException message is kept in the HgException.
			throw new HgException(e.getMessage());
		}
		return fields;
	}
}
