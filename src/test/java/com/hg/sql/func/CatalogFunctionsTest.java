/*
 * Each test creates a database in a temporary folder through AppDbManager and connects as HG. The
 * first test defines a schema, table, view and sequence with comments in one database and takes
 * the create_sql script of each. It replays the scripts in a second database, checks that they
 * regenerate identically and that the system views show the same settings, and checks that a
 * missing object raises an error naming it. The second test checks that invert turns columns into
 * rows.
 */
package com.hg.sql.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.appdb.AppDbManager;
import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.io.File;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 管理界面用的函数：create_sql生成的脚本在另一个数据库重建模式、视图、序列；invert行列转置
 */
public class CatalogFunctionsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Session connect(String name) throws Exception {
		// homePath is set on each call, so every database shares the temporary root as its home.
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		HashMap conf = new HashMap();
		conf.put("URL", FilePath.normalize(new File(tmp.getRoot(), name).getPath()));
		AppDbManager.getInstance().createDatabase(name, conf);
		return AppDbManager.getInstance().connect(name, "HG", "HG");
	}

	/** 查询结果的全部行，列以|分隔，行以;分隔 */
	private static String rows(Session s, String sql) throws HgException {
		RowSet rs = s.queryRowSet(sql);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			for (int j = 0; j < rs.fieldSize(); j++) {
				// Each row after the first starts with ";", and each later column is preceded by
				// "|". Cell values are appended in their string form.
				sb.append(j > 0 ? "|" : (i > 0 ? ";" : "")).append(rs.getCellValue(i, j));
			}
		}
		return sb.toString();
	}

	/** 与界面相同：各对象的create_sql以union all查询，结果以换行连接 */
	private static String[] scripts(Session s) throws HgException {
		RowSet rs = s.queryRowSet("select create_sql('S', 'schema') union all select create_sql('S.V', 'view')"
				+ " union all select create_sql('S.Q', 'sequence')");
		String[] res = new String[rs.size()];
		for (int i = 0; i < rs.size(); i++) {
			res[i] = (String) rs.getCellValue(i, 0);
		}
		return res;
	}

	@Test
	public void createSqlRecreatesObjects() throws Exception {
		Session a = connect("CFUNA");
		String[] ddl = { "CREATE SCHEMA S TYPE TXT CHARSET 'GBK'", "CREATE TABLE S.T (A VARCHAR, B BIGINT)",
				"CREATE VIEW S.V DELAY 30 AS SELECT A FROM S.T WHERE B > 1", "CREATE SEQUENCE S.Q START 5 STEP 2 CACHE 10 PREFIX 'q-'",
				"COMMENT ON SCHEMA S IS 'it''s'", "COMMENT ON VIEW S.V IS 'vc'" };
		for (int i = 0; i < ddl.length; i++) {
			a.execute(ddl[i]);
		}
		String[] made = scripts(a);
		// The schema script writes its URL with the ${DBHOME} placeholder and appends the COMMENT
		// statement, keeping the doubled quote.
		assertEquals("CREATE SCHEMA S TYPE TXT URL '${DBHOME}/S' CHARSET 'GBK';\nCOMMENT ON SCHEMA S IS 'it''s';", made[0]);

		Session b = connect("CFUNB");
		b.execute(made[0]);
		// The scripts cover only the schema, view and sequence, so table S.T, which the view
		// reads, is created by hand.
		b.execute("CREATE TABLE S.T (A VARCHAR, B BIGINT)");
		// The view and sequence scripts run together in one execute call, separated by a newline.
		b.execute(made[1] + "\n" + made[2]);
		String[] again = scripts(b);
		for (int i = 0; i < made.length; i++) {
			assertEquals(made[i], again[i]);
		}
		assertEquals("S|TXT|it's", rows(b, "select schema_name, schema_type, comment from sys.v_schema where schema_name = 'S'"));
		assertEquals("V|SELECT A FROM S.T WHERE B > 1|30|vc", rows(b, "select view_name, sql_str, delay, comment from sys.v_view where schema_name = 'S'"));
		assertEquals("Q|5|2|10|q-", rows(b, "select sequence_name, start_value, step, cache_size, prefix from sys.v_sequence"));

		try {
			a.queryRowSet("select create_sql('S.NONE', 'view')");
			fail();
		} catch (HgException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("S.NONE不存在") >= 0);
		}
		a.close();
		b.close();
	}

	@Test
	public void invertTransposes() throws Exception {
		Session s = connect("CFUNC");
		// Each input column becomes a row: NAME holds the column name, and F1 and F2 hold its
		// values from the first and second input rows.
		assertEquals("X|a|d;Y|1|2;Z|c|f", rows(s, "select NAME, F1, F2 from invert((select 'a' as X, 1 as Y, 'c' as Z union all select 'd', 2, 'f'))"));
		s.close();
	}
}
