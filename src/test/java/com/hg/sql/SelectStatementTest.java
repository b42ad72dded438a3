/*
 * Runs SELECT statements through Session.executeSql. The ParseContext's variables EMP and DEPT
 * hold in-memory RowSets, so table names in FROM resolve to them. Each test flattens the result to
 * text and compares it, covering joins, outer joins, grouping, subqueries, operator precedence,
 * set operations, DISTINCT and LIMIT, plus splitting a script into normalised statements. EMP row
 * 4 has an empty name and dept 30, which DEPT lacks. DEPT 40 has no employees. These rows make
 * outer joins and set differences visible.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * SELECT语句经 Session.executeSql 执行，数据来源为程序块中的RowSet变量。
 */
public class SelectStatementTest {
	private Session session;
	private ParseContext block;

	@Before
	public void setUp() throws Exception {
		session = new Session();
		block = new ParseContext(null);
		block.variables.put("EMP", rows(new String[] { "ID", "NAME", "DEPT", "SAL" },
			new int[] { Types.BIGINT, Types.VARCHAR, Types.BIGINT, Types.DOUBLE }, new Object[][] {
				{ new Long(1), "Ann", new Long(10), new Double(100) }, { new Long(2), "Bob", new Long(10), new Double(200) },
				{ new Long(3), "Cid", new Long(20), new Double(50) }, { new Long(4), "", new Long(30), new Double(70) } }));
		block.variables.put("DEPT", rows(new String[] { "ID", "DNAME" }, new int[] { Types.BIGINT, Types.VARCHAR },
			new Object[][] { { new Long(10), "Sales" }, { new Long(20), "IT" }, { new Long(40), "HR" } }));
	}

	/**
	 * Builds one Field per name and type, then adds one Row per data entry, setting cells by
	 * column index. The names, types and each data row must have equal lengths.
	 */
	private static RowSet rows(String[] names, int[] types, Object[][] data) throws HgException {
		ArrayList fields = new ArrayList();
		for (int i = 0; i < names.length; i++)
			fields.add(new Field(names[i], types[i]));
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < data.length; i++) {
			Row r = rs.add();
			for (int c = 0; c < names.length; c++)
				r.set(c, data[i][c]);
		}
		return rs;
	}

	private RowSet query(String sql) throws HgException {
		session.executeSql(sql, block);
		return (RowSet) session.result;
	}

	/** 每行的各列以","连接，行之间以";"连接 */
	private String text(String sql) throws HgException {
		RowSet rs = query(sql);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			if (i > 0)
				buf.append(';');
			for (int c = 0; c < rs.fieldSize(); c++) {
				if (c > 0)
					buf.append(',');
				buf.append(rs.get(i).getString(rs.fieldAt(c).name));
			}
		}
		return buf.toString();
	}

	@Test
	public void joinWhereOrderBy() throws Exception {
		// Trace: with sal >= 50, Ann and Bob join dept 10 (Sales) and Cid joins dept 20 (IT). Row
		// 4 (dept 30) has no match. Ordering by name descending gives Cid, Bob, Ann.
		assertEquals("Cid,IT;Bob,Sales;Ann,Sales",
			text("select e.name, d.dname from emp e, dept d\n where e.dept = d.id and e.sal >= 50 order by e.name desc;"));
	}

	@Test
	public void columnsWithTheSameShortNameKeepTheirValues() throws Exception {
		assertEquals("1,10", text("select e.id, d.id from emp e, dept d where e.dept = d.id and e.name = 'Ann'"));
		// SELECT * keeps both ID columns in EMP-then-DEPT order: 3,Cid,20,50.0 from EMP and then
		// 20,IT from DEPT.
		assertEquals("3,Cid,20,50.0,20,IT", text("select * from emp e join dept d on e.dept = d.id where e.id = 3"));
	}

	@Test
	public void outerJoinsKeepUnmatchedRowsWithNulls() throws Exception {
		// Only EMP row 4 (dept 30) finds no DEPT row, so its d.dname is null. In the right join
		// only HR (id 40) lacks an employee.
		assertEquals("4", text("select e.id from emp e left join dept d on e.dept = d.id where d.dname is null"));
		assertEquals("HR", text("select d.dname from emp e right join dept d on e.dept = d.id where e.name is null"));
		try {
			query("select e.id from emp e join dept d");
			fail("JOIN without ON");
		} catch (HgException e) {
		}
	}

	@Test
	public void groupByHavingOrderByAggregate() throws Exception {
		assertEquals("10,2,300.0;20,1,50.0",
			text("select dept, count(*) n, sum(sal) total from emp group by dept having count(*) > 0 and dept < 30 order by total desc"));
		// without GROUP BY the whole set is one group, also when it is empty
		assertEquals("0", text("select count(*) from emp where sal > 1000"));
	}

	@Test
	public void subqueries() throws Exception {
		assertEquals("Ann;Bob;Cid", text("select name from emp where dept in (select id from dept) order by name"));
		assertEquals("Cid", text("select e.name from emp e where exists (select 1 from dept d where d.id = e.dept and d.dname = 'IT')"));
		assertEquals("Ann,Sales", text("select name, (select dname from dept d where d.id = e.dept) dn from emp e where id = 1"));
		assertEquals("Bob", text("select x.n from (select name n, sal from emp) x where x.sal > 150"));
	}

	@Test
	public void conditionPrecedenceAndOperators() throws Exception {
		// AND binds tighter than OR; the AND of BETWEEN is not a conjunction
		assertEquals("1;3", text("select id from emp where dept = 20 or sal between 60 and 150 and name <> '' order by id"));
		// The NOT removes only id 1. '_%' needs at least one character, so id 4's empty name
		// fails, leaving ids 2 and 3.
		assertEquals("2;3", text("select id from emp where not (sal <= 100 and dept = 10) and name like '_%' order by id"));
		assertEquals("Bob", text("select name from emp where name in ('Bob', 'it''s') and name not like 'A%'"));
	}

	@Test
	public void setOperationsDistinctAndLimit() throws Exception {
		// EMP depts 10, 10, 20, 30 united with DEPT ids 10, 20, 40 give 10;20;30;40 once each.
		// MINUS leaves 30, the only dept with no DEPT row.
		assertEquals("10;20;30;40", text("select dept from emp union select id from dept"));
		assertEquals("30", text("select dept from emp minus select id from dept"));
		assertEquals("10;20", text("select distinct dept from emp intersect select id from dept"));
		// Ordered by sal descending the rows are Bob 200, Ann 100, Ann's 70... (Cid 50 last), and
		// LIMIT 2 keeps the first two.
		assertEquals("Bob;Ann", text("select name from emp order by sal desc limit 2"));
	}

	@Test
	public void parenthesisedBranchesLimitAfterGroupByAndNegativeFactor() throws Exception {
		assertEquals("Ann;Bob", text("(select name from emp where id = 1) union (select name from emp where id = 2)"));
		// LIMIT applies after grouping: of groups 10, 20 and 30, the first is dept 10 with 2 rows.
		assertEquals("10,2", text("select dept, count(*) n from emp group by dept limit 1"));
		// The -2 after * is read as a negative factor: 100 * -2 = -200.0.
		assertEquals("-200.0", text("select sal*-2 from emp where id = 1"));
	}

	@Test
	public void splitStatementsNormalisesOutsideQuotes() {
		// The ';' and the doubled quote inside the literal are kept as they are. Outside quotes,
		// text is upper-cased and whitespace runs become one space. The -- comment is dropped and
		// the empty statement between the two semicolons is skipped, which leaves two statements;
		// the 'x' literal keeps its case.
		String[] s = ExprUtil.splitStatements("select 'a;b''c'\n  from\tt; -- note\n\n;insert into t values('x')");
		assertEquals(2, s.length);
		assertEquals("SELECT 'a;b''c' FROM T", s[0]);
		assertEquals("INSERT INTO T VALUES('x')", s[1]);
	}
}
