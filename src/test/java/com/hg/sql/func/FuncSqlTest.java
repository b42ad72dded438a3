/*
 * A single test that sets the home path to a temporary folder, creates FUNCDB through AppDbManager
 * and logs in as HG. It then runs queries that call scalar functions, evaljava, GROUP BY
 * aggregates, a procedure defined in SQL, and the insertsql and deletesql generators. Cells are
 * compared as text through ValueConverter.toText.
 */
package com.hg.sql.func;

import static org.junit.Assert.assertEquals;

import com.hg.appdb.AppDbManager;
import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.FilePath;
import com.hg.util.SysManager;
import com.hg.util.ValueConverter;

import java.io.File;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 在SQL语句中调用函数(经func.conf登记)：标量函数、分组函数、存储过程、生成SQL的函数
 */
public class FuncSqlTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void functionsInSql() throws Exception {
		// With no @BeforeClass method, the home path is assigned here, before the singleton is
		// first fetched.
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		AppDbManager manager = AppDbManager.getInstance();
		HashMap conf = new HashMap();
		conf.put("URL", FilePath.normalize(new File(tmp.getRoot(), "FUNCDB").getPath()));
		manager.createDatabase("FUNCDB", conf);
		Session s = manager.connect("FUNCDB", "HG", "HG");

		// A SELECT without FROM returns one row. substr('abcdef', 2, 3) counts its start from 1
		// and gives "bcd".
		RowSet rs = s.queryRowSet("select upper('abc'), substr('abcdef', 2, 3), abs(-5), tocnum('12'), concat('a', 'b')");
		assertEquals(1, rs.size());
		assertEquals("ABC", ValueConverter.toText(rs.getCellValue(0, 0)));
		assertEquals("bcd", ValueConverter.toText(rs.getCellValue(0, 1)));
		assertEquals("5", ValueConverter.toText(rs.getCellValue(0, 2)));
		assertEquals("十二", ValueConverter.toText(rs.getCellValue(0, 3)));
		assertEquals("ab", ValueConverter.toText(rs.getCellValue(0, 4)));
		// 脚本中可以使用当前连接conn
		assertEquals("com.hg.sql.DbConn", s.queryRowSet("select evaljava('conn.getClass().getName()')").getCellValue(0, 0));

		s.execute("create table T (G varchar, V bigint)");
		s.execute("insert into T values ('a', 1)");
		s.execute("insert into T values ('a', 4)");
		s.execute("insert into T values ('b', 2)");
		// Group a holds 1 and 4, giving max 4, min 1, count 2 and sum 5; group b holds only 2.
		rs = s.queryRowSet("select G, max(V), min(V), count(*), sum(V) from T group by G order by G");
		assertEquals(2, rs.size());
		String[][] expected = { { "a", "4", "1", "2", "5" }, { "b", "2", "2", "1", "2" } };
		for (int r = 0; r < 2; r++)
			for (int c = 0; c < 5; c++)
				assertEquals(r + "," + c, expected[r][c], ValueConverter.toText(rs.getCellValue(r, c)));

		// The body X*2 makes TWICE(21) return 42.
		s.execute("create procedure TWICE(X bigint) return bigint as X*2");
		assertEquals("42", ValueConverter.toText(s.queryRowSet("select TWICE(21)").getCellValue(0, 0)));

		// insertsql renders the subquery row ('a',4) as an insert into T, quoting the number.
		// deletesql matches every column joined with AND, and running the result removes that row,
		// leaving 2.
		String insert = (String) s.queryRowSet("select insertsql((select G, V from T where V = 4), 'T')").getCellValue(0, 0);
		assertEquals("insert into T (G,V) values ('a','4');\n", insert);
		String delete = (String) s.queryRowSet("select deletesql((select G, V from T where V = 4), 'T')").getCellValue(0, 0);
		assertEquals("delete from T where G = 'a' AND V = '4';\n", delete);
		s.execute(delete);
		assertEquals(2, s.queryRowSet("select G from T").size());
		s.close();
	}
}
