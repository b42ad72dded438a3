/*
 * Creates a database in the temporary folder once for the whole class, connects as HG, and runs
 * DDL that builds schemas, tables, a view, a sequence, a synonym, a trigger, a role, a user,
 * grants and comments. The tests read the SYS views back through rows and columns, which flatten a
 * RowSet into strings, and compare the result with expected text. All tests share the static
 * session s, so every assertion sees the state built in init; usersRolesAndTasks also adds a task.
 */
package com.hg.appdb;

import static org.junit.Assert.assertEquals;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.io.File;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 管理界面查询的系统视图(SYS目录T_VIEW_DATASET中的定义)：新建数据库后从各视图读回建立的对象
 */
public class SysViewsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Session s;

	@BeforeClass
	public static void init() throws Exception {
		// homePath is pointed at the temporary folder before createDatabase, so paths based on the
		// home directory stay inside it.
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		HashMap conf = new HashMap();
		conf.put("URL", FilePath.normalize(new File(tmp.getRoot(), "SYSVDB").getPath()));
		AppDbManager.getInstance().createDatabase("SYSVDB", conf);
		s = AppDbManager.getInstance().connect("SYSVDB", "HG", "HG");
		// The order matters: schemas come before their tables, S.T before the view, synonym and
		// trigger, S.L before the trigger that inserts into it, the role and user before the
		// grants, and every object before its comment.
		String[] ddl = { "CREATE SCHEMA S TYPE XML",
				"CREATE SCHEMA J TYPE JDBC DRIVER 'org.h2.Driver' URL 'jdbc:h2:mem:sysv' USER SA PASSWORD SA LOADTYPE MANUAL",
				"CREATE TABLE S.T (A VARCHAR, B BIGINT)", "CREATE TABLE J.JT (X VARCHAR)", "CREATE VIEW S.V AS SELECT A FROM S.T", "CREATE SEQUENCE S.Q",
				"CREATE SYNONYM S.SY FOR S.T", "CREATE TABLE S.L (MSG VARCHAR)", "CREATE TRIGGER S.TR FOR T AS INSERT INTO S.L VALUES (:TYPE)",
				"CREATE ROLE R1", "CREATE USER U2 PASSWORD P2", "GRANT ROLE R1 TO U2", "GRANT SELECT TO USER U2 ON TABLE_NAME = 'T'",
				"GRANT SELECT TO ROLE R1 ON TABLE_NAME = 'L'", "COMMENT ON SCHEMA S IS 'sc'", "COMMENT ON TABLE S.T IS 'tc'",
				"COMMENT ON TABLE_COLUMN S.T.A IS 'ac'", "COMMENT ON VIEW S.V IS 'vc'", "COMMENT ON SEQUENCE S.Q IS 'qc'" };
		for (int i = 0; i < ddl.length; i++) {
			s.execute(ddl[i]);
		}
	}

	/** 查询结果的全部行，列以|分隔，行以;分隔 */
	private static String rows(String sql) throws HgException {
		RowSet rs = s.queryRowSet(sql);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			for (int j = 0; j < rs.fieldSize(); j++) {
				// Before each cell this appends | after the first column, ; at the start of a
				// later row, and nothing for the very first cell; two rows (a,1) and (b,2) give
				// "a|1;b|2", and an empty result gives "".
				sb.append(j > 0 ? "|" : (i > 0 ? ";" : "")).append(rs.getCellValue(i, j));
			}
		}
		return sb.toString();
	}

	/** 结果集的列名，以;分隔 */
	private static String columns(String sql) throws HgException {
		RowSet rs = s.queryRowSet(sql);
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < rs.fieldSize(); j++) {
			sb.append(j > 0 ? ";" : "").append(rs.fieldAt(j).name);
		}
		return sb.toString();
	}

	/**
	 * 每个SYS视图都能查询，其列与sys.v_view_column登记的一致(界面据此建表格列)；
	 * 模式视图的列位置是界面按下标设置编辑器所依据的
	 */
	@Test
	public void sysViewColumnsAsRegistered() throws Exception {
		RowSet views = s.queryRowSet("select view_name from sys.v_view where schema_name='SYS'");
		for (int i = 0; i < views.size(); i++) {
			String v = views.get(i).getString("VIEW_NAME");
			String registered = rows("select column_name from sys.v_view_column where schema_name='SYS' and view_name='" + v + "'");
			// "where 1=2" returns no rows but keeps the column list, and the registered names come
			// back as one-column rows joined by ;, the same format that columns produces.
			assertEquals(v, registered, columns("select * from sys." + v + " where 1=2"));
		}
		// Pins the number of SYS views at 35, so adding a system view means changing this figure.
		assertEquals(35, views.size());
		assertEquals("SCHEMA_NAME;DB_DRIVER;DB_URL;DB_USER;DB_PASS;DB_SCHEMA;LOAD_TYPE;COMMENT", columns("select * from sys.v_jdbc_schema"));
		assertEquals("SCHEMA_NAME;SCHEMA_URL;SCHEMA_CHARSET;COMMENT", columns("select * from sys.v_html_schema"));
		assertEquals("路径", rows("select column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_BIN_SCHEMA' and column_name='SCHEMA_URL'"));
	}

	/** 模式、表、列、视图、序列、同义词、触发器及其注释 */
	@Test
	public void schemaObjects() throws Exception {
		// PUBLIC is listed although the DDL never creates it.
		assertEquals("PUBLIC|UTF-8|;S||sc", rows("select schema_name, schema_charset, comment from sys.v_xml_schema order by schema_name"));
		assertEquals("J|org.h2.Driver|jdbc:h2:mem:sysv|MANUAL", rows("select schema_name, db_driver, db_url, load_type from sys.v_jdbc_schema"));
		assertEquals("J|JDBC;PUBLIC|XML;S|XML", rows("select schema_name, schema_type from sys.v_schema order by schema_name"));
		assertEquals("J|JT|JDBC|;S|L|XML|;S|T|XML|tc", rows("select * from sys.v_table order by schema_name, table_name"));
		// The data types are java.sql.Types codes: 12 is VARCHAR and -5 is BIGINT.
		assertEquals("T|A|12|ac;T|B|-5|", rows("select table_name, column_name, data_type, comment from sys.v_xml_table_column where table_name='T'"));
		assertEquals("V|SELECT A FROM S.T|0|vc", rows("select view_name, sql_str, delay, comment from sys.v_view where schema_name='S'"));
		assertEquals("A|12", rows("select column_name, data_type from sys.v_view_column where schema_name='S' and view_name='V'"));
		// No start value or step was given, so the sequence reads back with 1 and 1.
		assertEquals("S|Q|1|1|qc", rows("select schema_name, sequence_name, start_value, step, comment from sys.v_sequence"));
		assertEquals("S|SY|S.T", rows("select * from sys.v_synonym"));
		assertEquals("S|T|TR", rows("select schema_name, table_name, trigger_name from sys.v_trigger"));
		assertEquals("SCHEMA|S|sc;TABLE|S.T|tc", rows("select obj_type, obj_name, comment from sys.v_comment where obj_type in ('SCHEMA', 'TABLE')"));
	}

	/** 用户、角色、授权；add_task登记的任务 */
	@Test
	public void usersRolesAndTasks() throws Exception {
		assertEquals("HG;U2", rows("select user_name from sys.v_user order by user_name"));
		assertEquals("DBA;R1", rows("select role_name from sys.v_role order by role_name"));
		assertEquals("R1", rows("select role_name from sys.v_user_role where user_name='U2'"));
		assertEquals("SELECT|TABLE_NAME = 'T'", rows("select privilege_name, condition from sys.v_user_privilege where user_name = 'U2'"));
		assertEquals("TABLE_NAME = 'L'", rows("select condition from sys.v_role_privilege where role_name='R1' and privilege_name='SELECT'"));
		s.queryRowSet("select add_task('1', '2099-01-01 00:00:00', '1h')");
		// The period '1h' passed to add_task reads back as 3600.
		assertEquals("1|3600", rows("select func_exp, period from sys.v_task"));
	}
}
