/*
 * Sets the engine home to a temporary folder, registers the loc and proxy drivers, and creates
 * database LOCDB once per class through a management session. One test runs plain and prepared
 * statements, CLOB and BLOB edits and column metadata against LOCDB. The other points the proxy
 * driver at a named H2 in-memory database and runs queries, an update and LOB inserts through it.
 * A direct H2 connection then reads the rows back to prove they were written there.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.util.FilePath;
import com.hg.util.SysManager;

import java.io.BufferedReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 进程内驱动: jdbc:hg:loc:(本地数据库)与jdbc:hg:proxy:(经本引擎访问H2库), 都经DriverManager使用
 */
public class LocalDriverTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void createDatabase() throws Exception {
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		tmp.newFolder("conf");
		Class.forName("com.hg.jdbc.HgLocDriver");
		Class.forName("com.hg.jdbc.HgProxyDriver");
		// 空数据库名是管理会话
		Connection manager = DriverManager.getConnection("jdbc:hg:loc:", "hg", "hg");
		manager.createStatement().execute("CREATE DATABASE LOCDB");
		manager.close();
	}

	@Test
	public void localStatementsPreparedMetadataAndLob() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:hg:loc:LOCDB", "hg", "hg");
		Statement st = c.createStatement();
		st.execute("CREATE TABLE D (ID BIGINT, NAME VARCHAR, DOC VARCHAR)");
		// CLOB(?) wraps the bound text in a large object. The NAME value holds quotes and a
		// question mark, showing that bound strings are not re-read as parameter markers or as the
		// end of a literal.
		PreparedStatement ps = c.prepareStatement("INSERT INTO D (ID, NAME, DOC) VALUES (?, ?, CLOB(?))");
		ps.setLong(1, 1);
		ps.setString(2, "it's '?'");
		ps.setString(3, "hello world");
		assertEquals(1, ps.executeUpdate());
		// execute returns false for an update, and the row count is then read with getUpdateCount.
		assertFalse(st.execute("INSERT INTO D (ID, NAME, DOC) VALUES (2, 'b', '')"));
		assertEquals(1, st.getUpdateCount());

		PreparedStatement q = c.prepareStatement("SELECT NAME, DOC FROM D WHERE ID = ?");
		q.setInt(1, 1);
		ResultSet rs = q.executeQuery();
		assertTrue(rs.next());
		assertEquals("it's '?'", rs.getString("NAME"));
		assertEquals("DOC", rs.getMetaData().getColumnName(2));
		Clob doc = rs.getClob(2);
		assertEquals(11, doc.length());
		// Positions here start at 0: getSubString(0, 5) gives "hello", and setString at length()
		// 11 appends "!" to give "hello world!".
		assertEquals("hello", doc.getSubString(0, 5));
		doc.setString(doc.length(), "!");
		assertEquals("hello world!", new BufferedReader(doc.getCharacterStream()).readLine());
		assertFalse(rs.next());

		// BLOB('1,-2') builds bytes from comma-separated numbers, giving {1, -2}. setBytes at
		// length 2 then appends 3, for {1, -2, 3}.
		st.execute("INSERT INTO D (ID, NAME, DOC) VALUES (3, 'bin', BLOB('1,-2'))");
		rs = st.executeQuery("SELECT DOC FROM D WHERE ID = 3");
		assertTrue(rs.next());
		Blob bin = rs.getBlob(1);
		bin.setBytes(bin.length(), new byte[] {3});
		assertArrayEquals(new byte[] {1, -2, 3}, bin.getBytes(0, 3));
		((HgBlob) bin).clear();
		// After clear on the engine's own HgBlob type, the length drops to 0.
		assertEquals(0, bin.length());

		DatabaseMetaData md = c.getMetaData();
		assertEquals("jdbc:hg:loc:LOCDB", md.getURL());
		// Columns of table D are listed under schema PUBLIC, carrying their declared SQL type
		// name.
		ResultSet cols = md.getColumns(null, "PUBLIC", "D", "%");
		assertTrue(cols.next());
		assertEquals("ID", cols.getString("COLUMN_NAME"));
		assertEquals("BIGINT", cols.getString("TYPE_NAME"));
		c.close();
	}

	@Test
	public void proxyOverForeignDatabase() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named H2 in-memory database alive after connections close,
		// so the proxy connections and the final checks all see the same data.
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:proxy;DB_CLOSE_DELAY=-1", "sa", "");
		h2.createStatement().execute("CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(20))");
		h2.createStatement().execute("INSERT INTO EMP VALUES (1, 'ann'), (2, 'bob')");
		h2.createStatement().execute("CREATE TABLE DOCS (ID INT PRIMARY KEY, TXT CLOB, BIN BLOB)");

		// After jdbc:hg:proxy: come the driver class and then the target JDBC URL, while user and
		// password are passed through. The target reaches the same in-memory database by name.
		Connection c = DriverManager.getConnection("jdbc:hg:proxy:org.h2.Driver:jdbc:h2:mem:proxy", "sa", "");
		PreparedStatement ps = c.prepareStatement("SELECT NAME FROM EMP WHERE ID > ?");
		ps.setInt(1, 1);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("bob", rs.getString(1));
		assertFalse(rs.next());
		assertEquals(1, c.createStatement().executeUpdate("INSERT INTO EMP (ID, NAME) VALUES (3, 'cy')"));
		// LOB列: 本引擎的大对象写进H2的CLOB/BLOB, 读回的Clob/Blob内容相同
		c.createStatement().executeUpdate("INSERT INTO DOCS (ID, TXT, BIN) VALUES (1, CLOB('长文本'), BLOB('1,-2'))");
		rs = c.createStatement().executeQuery("SELECT TXT, BIN FROM DOCS WHERE ID = 1");
		assertTrue(rs.next());
		// getSubString(0, 3) reads the whole three-character text.
		assertEquals("长文本", rs.getClob(1).getSubString(0, 3));
		assertArrayEquals(new byte[] {1, -2}, rs.getBlob(2).getBytes(0, 2));

		ResultSet tables = c.getMetaData().getTables(null, null, "EMP", null);
		assertTrue(tables.next());
		c.close();

		// 第二个代理连接用它自己的外部连接, 不用前一个已关闭的
		c = DriverManager.getConnection("jdbc:hg:proxy:org.h2.Driver:jdbc:h2:mem:proxy", "sa", "");
		rs = c.createStatement().executeQuery("SELECT NAME FROM EMP WHERE ID = 1");
		assertTrue(rs.next());
		assertEquals("ann", rs.getString(1));
		c.close();

		// The direct H2 connection shows that the proxied INSERT and the CLOB text reached the
		// real database.
		ResultSet real = h2.createStatement().executeQuery("SELECT NAME FROM EMP WHERE ID = 3");
		assertTrue(real.next());
		assertEquals("cy", real.getString(1));
		real = h2.createStatement().executeQuery("SELECT TXT FROM DOCS");
		assertTrue(real.next());
		assertEquals("长文本", real.getString(1));
		h2.close();
	}
}
