/*
 * Starts the application database server once on a free port through main and creates NETDB
 * through a manager session, which uses an empty database name. Tests then connect through the
 * network driver to run SQL and read metadata. They also list, create and drop databases, stop and
 * restart the server, and send raw protocol requests to reach its error replies. The static port
 * is shared and changed by startRestartsRunningServer, so url always targets the server's current
 * port. The server is stopped after the class if it is still running.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.appdb.AppDbServer;
import com.hg.util.DataIO;
import com.hg.util.FilePath;
import com.hg.util.Request;
import com.hg.util.SysManager;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 应用数据库服务器(AppDbServer): 由main以空闲端口启动, 客户端经DriverManager以jdbc:hg:net:连接;
 * 管理会话(空数据库名)列出/建立/删除数据库, 停止和启动服务器.
 */
public class AppDbServerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read by url and send; a test that moves the server to another port must move it back and
	 * reset this.
	 */
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		ss.close();
		AppDbServer.main(new String[] {"-port", String.valueOf(port)});
		// Both drivers are registered: the network one for jdbc:hg:net and the local one for the
		// jdbc:hg:loc session that restarts the server.
		Class.forName("com.hg.jdbc.HgDriver");
		Class.forName("com.hg.jdbc.HgLocDriver");
		Connection manager = DriverManager.getConnection(url(""), "hg", "hg");
		manager.createStatement().execute("CREATE DATABASE NETDB");
		manager.close();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (AppDbServer.getInstance().isStart()) {
			AppDbServer.getInstance().stop();
		}
	}

	private static String url(String db) {
		return "jdbc:hg:net:@localhost:" + port + ":" + db;
	}

	@Test
	public void clientQueriesUpdatesAndReadsMetadata() throws Exception {
		Connection c = DriverManager.getConnection(url("NETDB"), "hg", "hg");
		Statement st = c.createStatement();
		st.execute("CREATE TABLE T (ID BIGINT, NAME VARCHAR)");
		PreparedStatement ps = c.prepareStatement("INSERT INTO T (ID, NAME) VALUES (?, ?)");
		for (int i = 0; i < 150; i ++) {
			ps.setInt(1, i);
			// Names such as "n'7" include a quote, so the bound string must be passed without
			// breaking the statement.
			ps.setString(2, "n'" + i);
			assertEquals(1, ps.executeUpdate());
		}
		// The literal contains a question mark, which must not be taken as a parameter marker.
		assertEquals(1, st.executeUpdate("UPDATE T SET NAME = 'x?' WHERE ID = 149"));

		// 150行超过一页(100行), 第二页在读到时取回
		ResultSet rs = st.executeQuery("SELECT ID, NAME FROM T");
		int n = 0;
		String last = null;
		while (rs.next()) {
			n ++;
			last = rs.getString("NAME");
		}
		assertEquals(150, n);
		assertEquals("x?", last);
		// absolute is 1-based, so row 8 holds ID 7 and NAME "n'7", given rows come back in
		// insertion order as the check on last also assumes.
		assertEquals("n'7", rs.absolute(8) ? rs.getString(2) : null);
		rs.close();
		try {
			rs.next();
			fail("closed result set");
		} catch (SQLException e) {
		}

		assertTrue(st.execute("SELECT COUNT(*) FROM T"));
		// IDs 0 to 49 are deleted, 50 rows; execute returns false for a statement that yields an
		// update count.
		assertFalse(st.execute("DELETE FROM T WHERE ID < 50"));
		assertEquals(50, st.getUpdateCount());

		DatabaseMetaData md = c.getMetaData();
		ResultSet tables = md.getTables(null, "PUBLIC", "T", null);
		assertTrue(tables.next());
		assertEquals("TABLE", tables.getString("TABLE_TYPE"));
		ResultSet cols = md.getColumns(null, "PUBLIC", "T", null);
		assertTrue(cols.next());
		assertEquals("ID", cols.getString("COLUMN_NAME"));
		assertEquals("BIGINT", cols.getString("TYPE_NAME"));
		c.close();
		assertTrue(c.isClosed());
	}

	@Test
	public void refusesWrongPassword() throws Exception {
		try {
			DriverManager.getConnection(url("NETDB"), "hg", "wrong");
			fail("wrong password accepted");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("口令错误") >= 0);
		}
	}

	/**
	 * 管理会话: 列出数据库, 建立和删除数据库; 经网络停止服务器后由本地管理会话再启动
	 */
	@Test
	public void managerSessionOverServer() throws Exception {
		Connection manager = DriverManager.getConnection(url(""), "hg", "hg");
		Statement st = manager.createStatement();
		st.execute("CREATE DATABASE GONEDB");
		ResultSet rs = st.executeQuery("SELECT DB_NAME FROM V_DATABASE WHERE DB_NAME = 'GONEDB'");
		assertTrue(rs.next());
		DriverManager.getConnection(url("GONEDB"), "hg", "hg").close();
		st.execute("DROP DATABASE GONEDB");
		assertFalse(st.executeQuery("SELECT DB_NAME FROM V_DATABASE WHERE DB_NAME = 'GONEDB'").next());
		try {
			DriverManager.getConnection(url("GONEDB"), "hg", "hg");
			fail("dropped database opened");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("不存在") >= 0);
		}

		// After the stop, a network connection must fail, and only a local manager session with
		// the jdbc:hg:loc URL can start the server again.
		st.execute("ALTER SERVER STOP");
		try {
			DriverManager.getConnection(url("NETDB"), "hg", "hg");
			fail("stopped server answered");
		} catch (SQLException e) {
		}
		Connection local = DriverManager.getConnection("jdbc:hg:loc:", "hg", "hg");
		local.createStatement().execute("ALTER SERVER START PORT " + port);
		local.close();
		DriverManager.getConnection(url("NETDB"), "hg", "hg").close();
		manager.close();
	}

	/**
	 * 运行中的服务器上START PORT n在新端口重新启动, START在同一端口重新启动, 再回到原端口
	 */
	@Test
	public void startRestartsRunningServer() throws Exception {
		ServerSocket ss = new ServerSocket(0);
		int old = port;
		int other = ss.getLocalPort();
		ss.close();
		// The server restarts on other, so port is updated before url is used again.
		DriverManager.getConnection(url(""), "hg", "hg").createStatement().execute("ALTER SERVER START PORT " + other);
		port = other;
		Statement st = DriverManager.getConnection(url(""), "hg", "hg").createStatement();
		// START without a port restarts on the current port, which the next statement then changes
		// back to old.
		st.execute("ALTER SERVER START");
		st.execute("ALTER SERVER START PORT " + old);
		port = old;
		DriverManager.getConnection(url("NETDB"), "hg", "hg").close();
	}

	private static XmlResponse send(Request req, InetAddress local) throws Exception {
		// The socket's local side is bound to the given address, so a request can come from a
		// second loopback address.
		Socket s = new Socket(InetAddress.getByName("localhost"), port, local, 0);
		try {
			DataIO.write(req.toXml(), new DataOutputStream(s.getOutputStream()));
			return new XmlResponse(DataIO.read(new DataInputStream(s.getInputStream())));
		} finally {
			s.close();
		}
	}

	/**
	 * 协议的错误路径: 未知命令, 关闭后的结果集, 其它客户端地址使用的连接号, 保持连接
	 */
	@Test
	public void protocolErrorPaths() throws Exception {
		InetAddress me = InetAddress.getByName("127.0.0.1");
		Request conn = new Request();
		conn.cmd = "conn";
		conn.setString("inst", "NETDB");
		conn.setString("user", "hg");
		conn.setString("pass", "hg");
		// The connection id returned here is reused by each later request in this test.
		String id = send(conn, me).getString("connid");

		Request query = new Request();
		query.conn = id;
		query.cmd = "query";
		query.setString("sql", "SELECT 1");
		XmlResponse res = send(query, me);
		assertTrue(res.success);
		Request unknown = new Request();
		unknown.conn = id;
		unknown.cmd = "drop_all";
		assertEquals("无效命令drop_all", send(unknown, me).errorMessage);

		Request close = new Request();
		close.conn = id;
		close.cmd = "close_res";
		close.setString("resid", res.getString("resid"));
		assertTrue(send(close, me).success);
		Request fetch = new Request();
		fetch.conn = id;
		fetch.cmd = "fetch_rows";
		fetch.setString("resid", res.getString("resid"));
		fetch.setString("offset", "0");
		fetch.setString("count", "10");
		// After close_res, fetching from the same result id is refused with that id in the
		// message.
		assertEquals("无效结果集" + res.getString("resid"), send(fetch, me).errorMessage);

		// 同一连接号从另一地址使用被拒绝
		res = send(query, InetAddress.getByName("127.0.0.2"));
		assertFalse(res.success);
		assertEquals("无效连接", res.errorMessage);

		Request hello = new Request();
		hello.conn = id;
		hello.cmd = "hello";
		assertEquals("true", send(hello, me).getString("ok"));
		Request bye = new Request();
		bye.conn = id;
		bye.cmd = "close_conn";
		assertTrue(send(bye, me).success);
		// After close_conn, hello with the same id reports "false".
		assertEquals("false", send(hello, me).getString("ok"));
	}
}
