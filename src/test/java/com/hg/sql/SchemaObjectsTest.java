/*
 * Tests that run SQL through Session objects on databases created in a temporary folder shared by
 * the class. They cover views, indexes, sequences, SQL and Java triggers, one-shot tasks, raw-data
 * tables, constraints, transactions, grants and large-object functions. init sets
 * SysManager.homePath to the folder and fetches the AppDbManager singleton. open creates a named
 * database, logs in as HG and seeds T with ('x',1) and ('y',2), so every count starts from two
 * rows. assertRefused passes only when execute throws HgException.
 */
package com.hg.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hg.appdb.AppDatabase;
import com.hg.appdb.AppDbManager;
import com.hg.data.Row;
import com.hg.data.RowSet;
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
 * 模式对象：视图、索引、序列、触发器、约束、事务、权限和大对象，经SQL会话执行
 */
public class SchemaObjectsTest {
	/**
	 * Every test creates its own database name inside this shared folder.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static AppDbManager manager;

	@BeforeClass
	public static void init() throws Exception {
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		manager = AppDbManager.getInstance();
	}

	private static String url(String db) {
		return FilePath.normalize(new File(tmp.getRoot(), db).getPath());
	}

	/** 新建数据库并以HG登录，建表T(A,B)并插入('x',1)、('y',2) */
	private static Session open(String db) throws HgException {
		HashMap conf = new HashMap();
		conf.put("URL", url(db));
		manager.createDatabase(db, conf);
		Session s = manager.connect(db, "HG", "HG");
		// T is created without a schema prefix; the tests with other users reach it as PUBLIC.T.
		s.execute("CREATE TABLE T (A VARCHAR, B BIGINT)");
		s.execute("INSERT INTO T VALUES ('x', 1)");
		s.execute("INSERT INTO T VALUES ('y', 2)");
		return s;
	}

	private static void assertRefused(Session s, String sql) {
		try {
			s.execute(sql);
			// The AssertionError from fail is not an HgException, so the catch below does not hide
			// a statement that was accepted.
			fail("应被拒绝: " + sql);
		} catch (HgException e) {
			// expected
		}
	}

	@Test
	public void viewIndexSequenceAndTrigger() throws Exception {
		Session s = open("OBJDB");
		// Only ('y',2) has B > 1, so the view returns one row.
		s.execute("CREATE VIEW V AS SELECT A, B FROM T WHERE B > 1");
		RowSet rs = s.queryRowSet("SELECT * FROM V");
		assertEquals(1, rs.size());
		assertEquals("y", rs.get(0).getString("A"));

		s.execute("CREATE INDEX I ON T (A)");
		rs = s.queryRowSet("SELECT B FROM T WHERE A = 'y'");
		assertEquals(1, rs.size());
		assertEquals(2, rs.get(0).getInt("B"));

		s.execute("CREATE SEQUENCE SQ");
		s.execute("CREATE TABLE N (ID BIGINT SEQUENCE SQ, NAME VARCHAR)");
		// Both inserts omit ID, so it is taken from SQ; the second row gets 2.
		s.execute("INSERT INTO N (NAME) VALUES ('a')");
		s.execute("INSERT INTO N (NAME) VALUES ('b')");
		rs = s.queryRowSet("SELECT ID FROM N WHERE NAME = 'b'");
		assertEquals(2, rs.get(0).getInt("ID"));

		s.execute("CREATE TABLE L (MSG VARCHAR)");
		// The trigger logs :TYPE. One insert fires it twice, with BEFORE_INSERT logged first and
		// AFTER_INSERT second.
		s.execute("CREATE TRIGGER TR FOR T AS INSERT INTO L VALUES (:TYPE)");
		s.execute("INSERT INTO T VALUES ('z', 3)");
		rs = s.queryRowSet("SELECT MSG FROM L");
		assertEquals(2, rs.size());
		assertEquals("BEFORE_INSERT", rs.get(0).getString("MSG"));
		assertEquals("AFTER_INSERT", rs.get(1).getString("MSG"));
		s.close();
	}

	/**
	 * The static counter is shared by every instance the engine creates from the class name.
	 */
	public static class JavaTrigger extends Trigger {
		static int inserted;

		public void afterInsert(DbConn conn, Row row) {
			inserted++;
		}
	}

	/** TYPE JAVA：触发器与过程按原样保存的类名实例化 */
	@Test
	public void javaTriggerAndProcedure() throws Exception {
		Session s = open("JAVADB");
		s.execute("CREATE TRIGGER TJ FOR T TYPE JAVA AS " + JavaTrigger.class.getName());
		s.execute("INSERT INTO T VALUES ('z', 3)");
		// A single insert must lead to exactly one afterInsert call.
		assertEquals(1, JavaTrigger.inserted);
		// UP runs FuncUpper, so it maps 'x' to "X".
		s.execute("CREATE PROCEDURE UP RETURN VARCHAR TYPE JAVA AS com.hg.sql.func.FuncUpper");
		assertEquals("X", s.queryRowSet("SELECT UP(A) U FROM T WHERE B = 1").get(0).getString("U"));
		s.close();
	}

	/** 周期为0的任务只执行一次，不影响同一会话的其他任务 */
	@Test
	public void oneShotTasks() throws Exception {
		Session s = open("TASKDB");
		s.execute("CREATE TABLE L (MSG VARCHAR)");
		// Doubled quotes escape the quotes inside the SQL text. The second task passes '' and '0'
		// as its extra arguments.
		s.execute("SELECT ADD_TASK('INSERT INTO L VALUES (''a'')')");
		s.execute("SELECT ADD_TASK('INSERT INTO L VALUES (''b'')', '', '0')");
		// A separate session reads the log that the tasks write.
		Session r = manager.connect("TASKDB", "HG", "HG");
		// Polls for up to five seconds until both rows appear. The test then waits another 1.5 s
		// so that a task running a second time would add a third row and fail the count.
		for (int i = 0; i < 50 && r.queryRowSet("SELECT * FROM L").size() < 2; i++)
			Thread.sleep(100);
		Thread.sleep(1500);
		assertEquals(2, r.queryRowSet("SELECT * FROM L").size());
	}

	/** S.T$为T存储中的行，不含会话未提交的修改；视图的V$重新执行查询 */
	@Test
	public void rawData() throws Exception {
		Session s = open("RAWDB");
		s.execute("CREATE VIEW V AS SELECT A FROM T WHERE B > 1");
		// With autocommit off, this session sees the uncommitted row, giving 3 rows. T$ holds only
		// the stored x and y, giving 2. V$ gives 2 because it reruns B > 1 in this session, where
		// y and the uncommitted r both qualify.
		s.execute("ALTER SESSION AUTOCOMMIT FALSE");
		s.execute("INSERT INTO T VALUES ('r', 9)");
		assertEquals(3, s.queryRowSet("SELECT * FROM T").size());
		assertEquals(2, s.queryRowSet("SELECT * FROM PUBLIC.T$").size());
		assertEquals(2, s.queryRowSet("SELECT * FROM PUBLIC.V$").size());
		// The rollback discards the uncommitted row.
		s.execute("ROLLBACK");
	}

	@Test
	public void constraintsRejectRows() throws Exception {
		Session s = open("KEYDB");
		s.execute("CREATE TABLE K (ID VARCHAR PRIMARY KEY, V VARCHAR NOT NULL)");
		s.execute("INSERT INTO K VALUES ('1', 'a')");
		// A duplicate key '1' is refused, and so is a row that leaves the NOT NULL column V empty;
		// the count confirms that only the first row is stored.
		assertRefused(s, "INSERT INTO K VALUES ('1', 'b')");
		assertRefused(s, "INSERT INTO K (ID) VALUES ('2')");
		assertEquals(1, s.queryRowSet("SELECT * FROM K").size());
		s.close();
	}

	/**
	 * 关闭自动提交：ROLLBACK放弃修改；COMMIT写入存储(其间另一会话的自动提交不丢弃这些修改)，重新打开数据库后可读回
	 */
	@Test
	public void transactionCommitAndRollback() throws Exception {
		Session s = open("TXDB");
		s.execute("ALTER SESSION AUTOCOMMIT FALSE");
		s.execute("INSERT INTO T VALUES ('r', 9)");
		// The rollback leaves just the two seeded rows.
		s.execute("ROLLBACK");
		assertEquals(2, s.queryRowSet("SELECT * FROM T").size());
		s.execute("INSERT INTO T VALUES ('c', 7)");
		s.execute("UPDATE T SET B = 10 WHERE A = 'x'");
		// Another session's autocommitted insert lands between this session's changes and its
		// COMMIT. After reopening, x, y, c and z must all be present (4 rows), with x at B = 10.
		manager.connect("TXDB", "HG", "HG").execute("INSERT INTO T VALUES ('z', 3)");
		s.execute("COMMIT");
		s.close();

		Session s2 = new AppDatabase("TXDB", url("TXDB")).login("HG", "HG");
		assertEquals(4, s2.queryRowSet("SELECT * FROM T").size());
		assertEquals(10, s2.queryRowSet("SELECT B FROM T WHERE A = 'x'").get(0).getInt("B"));
		assertEquals(1, s2.queryRowSet("SELECT * FROM T WHERE A = 'c'").size());
	}

	/**
	 * 第二个用户：未授权时拒绝，GRANT后可查询但不能插入，REVOKE后再次拒绝；角色授权与行级权限
	 */
	@Test
	public void grantAndRevokeForSecondUser() throws Exception {
		Session s = open("PRIVDB");
		s.execute("CREATE USER U2 PASSWORD P2");
		Session u = manager.connect("PRIVDB", "U2", "P2");
		// A new user has no rights on T.
		assertRefused(u, "SELECT * FROM PUBLIC.T");

		// The grant is limited by TABLE_NAME='T' and covers SELECT only, so an insert is still
		// refused.
		s.execute("GRANT SELECT TO U2 ON TABLE_NAME='T'");
		assertEquals(2, u.queryRowSet("SELECT * FROM PUBLIC.T").size());
		assertRefused(u, "INSERT INTO PUBLIC.T VALUES ('q', 5)");

		s.execute("REVOKE SELECT FROM U2");
		assertRefused(u, "SELECT * FROM PUBLIC.T");

		// 经角色授权，并以行级权限SELECT@只看到B>1的行
		s.execute("CREATE ROLE R1");
		s.execute("GRANT SELECT TO ROLE R1 ON TABLE_NAME='T'");
		s.execute("GRANT ROLE R1 TO U2");
		s.execute("GRANT SELECT@PUBLIC.T TO U2 ON B>1");
		RowSet rs = u.queryRowSet("SELECT A FROM PUBLIC.T");
		assertEquals(1, rs.size());
		assertEquals("y", rs.get(0).getString("A"));
		u.close();
		s.close();
	}

	/** 非DBA用户可调用内置函数；行级权限INSERT@只允许满足条件的行 */
	@Test
	public void secondUserFunctionsAndRowRules() throws Exception {
		Session s = open("ROWDB");
		s.execute("CREATE USER U2 PASSWORD P2");
		s.execute("GRANT SELECT TO U2 ON TABLE_NAME='T'");
		s.execute("GRANT INSERT TO U2 ON TABLE_NAME='T'");
		// With the row rule B>1, ('q',5) is accepted and ('r',0) is refused, so HG ends up seeing
		// 3 rows.
		s.execute("GRANT INSERT@PUBLIC.T TO U2 ON B>1");
		Session u = manager.connect("ROWDB", "U2", "P2");
		assertEquals(2, u.queryRowSet("SELECT COUNT(*) N FROM PUBLIC.T").get(0).getInt("N"));
		u.execute("INSERT INTO PUBLIC.T VALUES ('q', 5)");
		assertRefused(u, "INSERT INTO PUBLIC.T VALUES ('r', 0)");
		assertEquals(3, s.queryRowSet("SELECT * FROM T").size());
		u.close();
		s.close();
	}

	@Test
	public void lobFunctions() throws Exception {
		Session s = open("LOBDB");
		s.execute("CREATE TABLE D (ID VARCHAR, C VARCHAR)");
		// C is declared VARCHAR but holds a CLOB. CLOB_APPEND, run through SELECT, changes the
		// stored value to "abcdef".
		s.execute("INSERT INTO D VALUES ('c', CLOB('abc'))");
		s.execute("SELECT CLOB_APPEND(C, 'def') FROM D WHERE ID = 'c'");
		// Positions start at 1: CLOB_READ(C, 2, 3) on "abcdef" returns "bcd".
		RowSet rs = s.queryRowSet("SELECT CLOB_READ(C) R, CLOB_LENGTH(C) L, CLOB_READ(C, 2, 3) S FROM D WHERE ID = 'c'");
		assertEquals("abcdef", rs.get(0).getString("R"));
		assertEquals(6, rs.get(0).getInt("L"));
		assertEquals("bcd", rs.get(0).getString("S"));
		// Truncating to 2 keeps "ab".
		s.execute("SELECT CLOB_TRUNCATE(C, 2) FROM D WHERE ID = 'c'");
		assertEquals("ab", s.queryRowSet("SELECT CLOB_READ(C) R FROM D WHERE ID = 'c'").get(0).getString("R"));

		// BLOB takes a comma list of byte values. Appending 4,5 gives five bytes, and BLOB_READ(C,
		// 2, 2) returns bytes 2 and 3, which are "2,-3".
		s.execute("INSERT INTO D VALUES ('b', BLOB('1,2,-3'))");
		s.execute("SELECT BLOB_APPEND(C, '4,5') FROM D WHERE ID = 'b'");
		rs = s.queryRowSet("SELECT BLOB_READ(C) R, BLOB_LENGTH(C) L, BLOB_READ(C, 2, 2) S FROM D WHERE ID = 'b'");
		assertEquals("1,2,-3,4,5", rs.get(0).getString("R"));
		assertEquals(5, rs.get(0).getInt("L"));
		assertEquals("2,-3", rs.get(0).getString("S"));
		s.close();
	}
}
