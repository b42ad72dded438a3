/*
 * Starts the relay once per class on a free port and talks to it over raw sockets, one socket per
 * request. Each Request is written as XML framed by DataIO, and the single framed reply is parsed
 * as an XmlResponse. A "conn" request opens an H2 in-memory database and returns a connection id.
 * Later requests carry that id to execute SQL, run a paged query, close results and check the
 * connection. The error texts for unknown commands and unknown ids are checked too.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.data.RowSet;
import com.hg.util.DataIO;
import com.hg.util.Request;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JDBC服务器(JdbcServer): 由main在空闲端口启动, 客户端按TCP协议(Request/XmlResponse, DataIO分帧)
 * 通过它操作H2内存库.
 */
public class JdbcServerTest {

	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS pick a free port. The socket is closed again so the server can bind
		// that number, which assumes nothing else takes it in between.
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		ss.close();
		JdbcServer.main(new String[] {"-port", String.valueOf(port)});
	}

	/**
	 * Each call opens and closes its own socket in finally. Anything that must outlive a request
	 * lives in the server, keyed by the connection id and result id sent in the Request.
	 */
	private static XmlResponse send(Request req) throws Exception {
		Socket s = new Socket("localhost", port);
		try {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataIO.write(req.toXml(), out);
			out.flush();
			return new XmlResponse(DataIO.read(new DataInputStream(s.getInputStream())));
		} finally {
			s.close();
		}
	}

	private static Request request(String conn, String cmd) {
		Request req = new Request();
		req.conn = conn;
		req.cmd = cmd;
		return req;
	}

	private static String connect() throws Exception {
		Request req = request("", "conn");
		req.setString("driver", "org.h2.Driver");
		// The nanosecond suffix gives each connect its own in-memory database, so the two tests
		// never share table T.
		req.setString("url", "jdbc:h2:mem:relay" + System.nanoTime());
		req.setString("user", "sa");
		req.setString("pass", "");
		XmlResponse res = send(req);
		assertTrue(res.errorMessage, res.success);
		assertEquals("H2", res.getString("dbname"));
		return res.getString("connid");
	}

	private static XmlResponse execute(String connId, String cmd, String sql) throws Exception {
		Request req = request(connId, cmd);
		req.setString("sql", sql);
		return send(req);
	}

	@Test
	public void relaysStatementsAndPagedQuery() throws Exception {
		String id = connect();
		// The "res" string carries the update count: CREATE TABLE reports "0", and the three-row
		// INSERT below reports "3".
		assertEquals("0", execute(id, "execute", "CREATE TABLE T(ID INT, NAME VARCHAR(20))").getString("res"));
		XmlResponse res = execute(id, "execute", "INSERT INTO T VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		assertEquals("-5", res.getString("res_type"));
		assertEquals("3", res.getString("res"));

		res = execute(id, "query", "SELECT NAME FROM T ORDER BY ID");
		assertTrue(res.success);
		assertEquals("3", res.getString("count"));
		assertEquals("NAME", res.getRowSet("fields").get(0).getString("fname"));

		Request fetch = request(id, "fetch_rows");
		fetch.setString("resid", res.getString("resid"));
		// Offset 1 with count 5 over the three ordered rows returns the two remaining rows. The
		// first of them is "b", so offsets count from zero and a count past the end is cut short.
		fetch.setString("offset", "1");
		fetch.setString("count", "5");
		RowSet rows = send(fetch).getRowSet("rowset");
		assertEquals(2, rows.size());
		assertEquals("b", rows.get(0).getString("NAME"));

		// 关闭后的结果集不能再取
		Request close = request(id, "close_res");
		close.setString("resid", res.getString("resid"));
		assertTrue(send(close).success);
		assertFalse(send(fetch).success);

		// "hello" reports whether the connection id is still open: "true" before close_conn and
		// "false" after it.
		assertEquals("true", send(request(id, "hello")).getString("ok"));
		assertTrue(send(request(id, "close_conn")).success);
		assertEquals("false", send(request(id, "hello")).getString("ok"));
	}

	@Test
	public void refusesUnknownCommandsAndConnections() throws Exception {
		String id = connect();
		XmlResponse res = send(request(id, "drop_all"));
		assertFalse(res.success);
		assertEquals("无效命令drop_all", res.errorMessage);

		res = execute("12345", "query", "SELECT 1");
		assertFalse(res.success);
		assertEquals("无效连接", res.errorMessage);

		// A failing statement comes back as a response with success false rather than as a broken
		// connection.
		res = execute(id, "execute", "SELECT * FROM NO_SUCH_TABLE");
		assertFalse(res.success);
	}
}
