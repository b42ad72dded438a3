/*
 * Tests that create application databases in a temporary folder shared by the whole class, give
 * each one a schema of a given storage type, and change data through a Session. Each test then
 * builds a fresh AppDatabase on the same directory and checks what survives. init sets
 * SysManager.homePath to the folder before fetching the AppDbManager singleton, and url turns a
 * database name into its directory. create, createAndFill, assertOneRow and roundTrip chain the
 * shared steps: create, fill to the single row ('b', 5), assert, close, reopen, assert again. The
 * other tests cover RAM and HTML schemas, column drops, table renames, Excel dates, object rules
 * and login errors.
 */
package com.hg.appdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.DateUtil;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 应用数据库：每类模式建表、增删改查，重新打开数据库后读回数据
 */
public class AppDatabaseTest {
	/**
	 * All tests share this one folder, so each test uses its own database name to keep its
	 * directory separate.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static AppDbManager manager;

	@BeforeClass
	public static void init() throws Exception {
		// The home path is assigned before the singleton is first fetched, so anything the manager
		// derives from it points into the temporary folder.
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		manager = AppDbManager.getInstance();
	}

	/**
	 * A database named "XMLDB" maps to the XMLDB directory under the temporary root. The same path
	 * is used at creation and at reopening, so the second instance looks at the files the first
	 * one wrote.
	 */
	private static String url(String db) {
		return FilePath.normalize(new File(tmp.getRoot(), db).getPath());
	}

	/**
	 * 新建数据库，在其中建指定类型的模式S与表S.T，经过增删改后得到一行(B,5)
	 */
	private static Session createAndFill(String db, String schemaDdl, String tableDdl) throws HgException {
		Session s = create(db);
		s.execute(schemaDdl);
		s.execute(tableDdl);
		// Trace: the two inserts give (a,1) and (b,2). The update turns the second row into (b,5),
		// and the delete removes 'a', leaving exactly the one row that assertOneRow expects.
		s.execute("INSERT INTO S.T VALUES ('a', 1)");
		s.execute("INSERT INTO S.T VALUES ('b', 2)");
		s.execute("UPDATE S.T SET B = 5 WHERE A = 'b'");
		s.execute("DELETE FROM S.T WHERE A = 'a'");
		// The session is returned still open; callers close it before they reopen the database.
		return s;
	}

	private static Session create(String db) throws HgException {
		// The URL entry is the only setting passed and gives the directory of the new database.
		HashMap conf = new HashMap();
		conf.put("URL", url(db));
		manager.createDatabase(db, conf);
		// Every test logs in as HG with password HG; loginErrors shows that any other user or
		// password is refused.
		return manager.connect(db, "HG", "HG");
	}

	private static void assertOneRow(Session s) throws HgException {
		// The row count is checked first, so a leftover 'a' row fails here before the values are
		// compared.
		RowSet rs = s.queryRowSet("SELECT A, B FROM S.T");
		assertEquals(1, rs.size());
		assertEquals("b", rs.get(0).getString("A"));
		assertEquals(5, rs.get(0).getInt("B"));
	}

	/**
	 * 建表、增删改查，然后用新的AppDatabase实例打开同一目录读回
	 */
	private static void roundTrip(String db, String schemaDdl) throws HgException {
		Session s = createAndFill(db, schemaDdl, "CREATE TABLE S.T (A VARCHAR, B BIGINT)");
		assertOneRow(s);
		// The session is closed before a second, independent AppDatabase is built on the same
		// directory.
		s.close();
		// The instance is built from only the name and the directory, not taken from the manager,
		// so the second assertion sees only what was stored.
		AppDatabase reopened = new AppDatabase(db, url(db));
		assertOneRow(reopened.login("HG", "HG"));
	}

	@Test
	public void xmlSchema() throws Exception {
		roundTrip("XMLDB", "CREATE SCHEMA S TYPE XML");
	}

	@Test
	public void txtSchema() throws Exception {
		roundTrip("TXTDB", "CREATE SCHEMA S TYPE TXT");
	}

	@Test
	public void binSchema() throws Exception {
		roundTrip("BINDB", "CREATE SCHEMA S TYPE BIN");
	}

	@Test
	public void excelSchema() throws Exception {
		roundTrip("XLSDB", "CREATE SCHEMA S TYPE EXCEL");
		// For Excel, the test also checks that the database directory exists on disk.
		assertEquals(true, new File(tmp.getRoot(), "XLSDB").exists());
	}

	@Test
	public void jdbcSchema() throws Exception {
		// The external H2 database lives under h2/ext in the temporary folder, so the JDBC
		// schema's data also stays inside it.
		String h2 = "jdbc:h2:" + new File(tmp.getRoot(), "h2/ext").getPath();
		roundTrip("JDBCDB", "CREATE SCHEMA S TYPE JDBC DRIVER 'org.h2.Driver' URL '" + h2 + "' USER SA PASSWORD SA LOADTYPE MANUAL");
	}

	/**
	 * 内存模式只保存表的定义：重新打开后表仍在，数据为空
	 */
	@Test
	public void ramSchema() throws Exception {
		Session s = createAndFill("RAMDB", "CREATE SCHEMA S TYPE RAM", "CREATE TABLE S.T (A VARCHAR, B BIGINT)");
		assertOneRow(s);
		s.close();
		AppDatabase reopened = new AppDatabase("RAMDB", url("RAMDB"));
		// The query still succeeds after reopening, which shows the table definition came back,
		// while a size of 0 shows the rows did not.
		assertEquals(0, reopened.login("HG", "HG").queryRowSet("SELECT A, B FROM S.T").size());
	}

	/**
	 * 内置数据库$RAM的系统模式是只读的类资源：DDL的变化只保存在内存中
	 */
	@Test
	public void ramDatabaseDdl() throws Exception {
		// $RAM exists without createDatabase. R1 is dropped at the end so the shared manager does
		// not keep it for other tests.
		Session s = manager.connect("$RAM", "HG", "HG");
		s.execute("CREATE TABLE R1 (A BIGINT)");
		s.execute("INSERT INTO R1 VALUES (1)");
		assertEquals(1, s.queryRowSet("SELECT A FROM R1").size());
		s.execute("DROP TABLE R1");
	}

	/**
	 * HTML模式读取HTML文件中的表格行
	 */
	@Test
	public void htmlSchema() throws Exception {
		HashMap conf = new HashMap();
		conf.put("URL", url("HTMLDB"));
		manager.createDatabase("HTMLDB", conf);
		Session s = manager.connect("HTMLDB", "HG", "HG");
		// The schema is declared before its directory and file exist; the CREATE TABLE below is
		// the first statement that reads t.html.
		s.execute("CREATE SCHEMA S TYPE HTML URL '" + url("HTMLDB") + "web/'");
		new File(tmp.getRoot(), "HTMLDB/web").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "HTMLDB/web/t.html"));
		out.write("<html><body><table><tr><td>a</td><td>1</td></tr><tr><td>b</td><td>5</td></tr></table></body></html>"
				.getBytes("UTF-8"));
		out.close();
		// ROW_XPATH '//tr' makes each HTML table row a record, with td[1] giving A and td[2]
		// giving B. The two rows therefore read as ('a',1) and ('b',5).
		s.execute("CREATE TABLE S.T URL 't.html' ROW_XPATH '//tr' CHARSET UTF-8 (A VARCHAR ELEMENT 'td[1]', B BIGINT ELEMENT 'td[2]')");
		assertEquals(2, s.queryRowSet("SELECT A, B FROM S.T").size());
		// An insert into the HTML table must throw, and the message must be exactly the read-only
		// one.
		try {
			s.execute("INSERT INTO S.T VALUES ('c', 9)");
			fail("HTML表写入");
		} catch (HgException e) {
			assertEquals("只读表不能修改", e.getMessage());
		}
		AppDatabase reopened = new AppDatabase("HTMLDB", url("HTMLDB"));
		// After reopening, WHERE B = 5 must pick out only the second HTML row, which proves the
		// table definition was stored and the file is read again.
		RowSet rs = reopened.login("HG", "HG").queryRowSet("SELECT A, B FROM S.T WHERE B = 5");
		assertEquals(1, rs.size());
		assertEquals("b", rs.get(0).getString("A"));
	}

	/**
	 * 删除字段AB时，名称是其前缀的字段A及其数据保留
	 */
	@Test
	public void dropColumnKeepsColumnNamedByItsPrefix() throws Exception {
		Session s = createAndFill("DROPDB", "CREATE SCHEMA S TYPE XML", "CREATE TABLE S.T (A VARCHAR, B BIGINT)");
		// A is a prefix of AB. The assertions confirm that dropping AB leaves A and its value 'b'
		// in place, both in this session and after reopening.
		s.execute("ALTER TABLE S.T ADD AB VARCHAR");
		s.execute("ALTER TABLE S.T DROP AB");
		assertOneRow(s);
		s.close();
		assertOneRow(new AppDatabase("DROPDB", url("DROPDB")).login("HG", "HG"));
	}

	/**
	 * 改名的表的主键与索引随表改名：重新打开数据库后仍在新表上
	 */
	@Test
	public void renamedTableKeepsKeyAndIndexAfterReopen() throws Exception {
		Session s = createAndFill("RENDB", "CREATE SCHEMA S TYPE XML", "CREATE TABLE S.T (A VARCHAR PRIMARY KEY, B BIGINT)");
		// The index is created while the table is still called T.
		s.execute("CREATE INDEX S.IX_T ON T(B)");
		s.execute("ALTER TABLE S.T SET NAME T2");
		s.close();
		Session s2 = new AppDatabase("RENDB", url("RENDB")).login("HG", "HG");
		// After reopening, SYS.INDEX must hold exactly one index row whose F_SET_NAME is the new
		// name T2.
		assertEquals(1, s2.queryRowSet("SELECT * FROM SYS.INDEX WHERE F_SET_NAME = 'T2'").size());
		try {
			// 'b' is already the key of the surviving row, so this insert must fail. The catch
			// accepts any HgException, and the count afterwards confirms that no row was added.
			s2.execute("INSERT INTO S.T2 VALUES ('b', 6)");
			fail("duplicate key accepted");
		} catch (HgException e) {
		}
		assertEquals(1, s2.queryRowSet("SELECT * FROM S.T2").size());
	}

	/**
	 * Excel表的日期字段写入文件后读回原值
	 */
	@Test
	public void excelDateColumnReadsBack() throws Exception {
		Session s = create("XLSDATE");
		s.execute("CREATE SCHEMA S TYPE EXCEL");
		s.execute("CREATE TABLE S.D (A VARCHAR, D DATE)");
		// The date is given as text. After reopening it is compared with DateUtil.parseDateTime of
		// the same text, so the time of day must also survive the Excel file.
		s.execute("INSERT INTO S.D VALUES ('a', '2020-01-02 03:04:05')");
		s.close();
		RowSet rs = new AppDatabase("XLSDATE", url("XLSDATE")).login("HG", "HG").queryRowSet("SELECT D FROM S.D");
		assertEquals(DateUtil.parseDateTime("2020-01-02 03:04:05"), rs.get(0).get("D"));
	}

	/**
	 * 同名对象不能重复创建，PUBLIC与SYS模式不能删除，数据库会话中不能建立或修改数据库
	 */
	@Test
	public void objectRules() throws Exception {
		HashMap conf = new HashMap();
		conf.put("URL", url("RULEDB"));
		manager.createDatabase("RULEDB", conf);
		Session s = manager.connect("RULEDB", "HG", "HG");
		s.execute("CREATE SCHEMA S TYPE XML");
		s.execute("CREATE TABLE S.T (A VARCHAR)");
		// refused and messages are parallel arrays: messages[i] is the exact error expected for
		// refused[i]. The last two show that a database session does not parse DATABASE statements
		// at all.
		String[] refused = { "CREATE SCHEMA S TYPE TXT", "CREATE TABLE S.T (B VARCHAR)", "DROP SCHEMA PUBLIC",
				"CREATE DATABASE D2", "ALTER DATABASE RULEDB CHARSET GBK" };
		String[] messages = { "模式S已经存在", "模式S已经存在对象T", "模式PUBLIC不允许删除", "语法错误，无法识别:DATABASE",
				"语法错误，无法识别:DATABASE" };
		// fail runs only if execute returns normally; its AssertionError is not an HgException, so
		// the catch below does not swallow it.
		for (int i = 0; i < refused.length; i++) {
			try {
				s.execute(refused[i]);
				fail(refused[i]);
			} catch (HgException e) {
				assertEquals(messages[i], e.getMessage());
			}
		}
	}

	@Test
	public void loginErrors() throws Exception {
		try {
			// Three refusals, each with an exact message: an unknown database, a wrong password
			// and an unknown user. The last two use the built-in $RAM database, so they need no
			// setup.
			manager.connect("NODB", "HG", "HG");
			fail("unknown database accepted");
		} catch (HgException e) {
			assertEquals("数据库NODB不存在", e.getMessage());
		}
		try {
			manager.connect("$RAM", "HG", "BAD");
			fail("wrong password accepted");
		} catch (HgException e) {
			assertEquals("口令错误！", e.getMessage());
		}
		try {
			manager.connect("$RAM", "NOBODY", "HG");
			fail("unknown user accepted");
		} catch (HgException e) {
			assertEquals("用户不存在！", e.getMessage());
		}
	}
}
