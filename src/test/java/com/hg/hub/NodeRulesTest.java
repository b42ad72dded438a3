/*
 * Exercises tree-node rules against the shared database over a local JDBC connection: a comment
 * edited in the XML type node's table is written to the server, and a schema node lists three
 * fixed folders before its tables. Removing a table row drops that table.
 */
package com.hg.hub;

import static org.junit.Assert.assertEquals;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;

import java.sql.DriverManager;
import java.util.ArrayList;

import org.junit.Test;

/**
 * 树节点的规则：模式表格中改备注写回服务器，模式节点的子节点，删除行删除表
 */
public class NodeRulesTest {
	@Test
	public void schemaEditsChildrenAndDrop() throws Exception {
		HubTestData.createDatabase();
		// Loading the driver class registers it so DriverManager can resolve jdbc:hg:loc URLs.
		Class.forName("com.hg.jdbc.HgLocDriver");
		DbSession s = new DbSession(DriverManager.getConnection("jdbc:hg:loc:HUBT", "HG", "HG"));

		TypeNode xml = new TypeNode("XML", s);
		RowSet schemas = xml.queryRows();
		// Schema order is not fixed, so row 0 is used if it is X1 and row 1 otherwise.
		int x = schemas.get(0).getString("SCHEMA_NAME").equals("X1") ? 0 : 1;
		assertEquals("X1", schemas.get(x).getString("SCHEMA_NAME"));
		xml.setFieldValue(schemas.get(x), new Field("COMMENT"), "goods schema");
		assertEquals("goods schema",
				s.query("select comment from sys.v_xml_schema where schema_name='X1'").getCellValue(0, 0));

		s.execute("create table X1.TMP (A varchar)");
		SchemaNode x1 = new SchemaNode("X1", "XML", s);
		ArrayList children = x1.getChildren();
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			names.append(children.get(i)).append(";");
		}
		// Children print as the three fixed folders, then the tables GOODS and TMP.
		assertEquals("视图;序列;存储过程;GOODS;TMP;", names.toString());

		RowSet tables = x1.queryRows();
		// revokeRole on the row at index 1 of the table list drops that table, leaving one.
		x1.revokeRole(tables.get(1));
		assertEquals(1, x1.queryRows().size());
		s.close();
	}
}
