/*
 * Deploys JdbcServlet at /jdbc in an embedded Jetty bound to localhost, with a temporary folder as
 * the engine home. Before any test runs, database WEBDB is created through a local management
 * session. The test drives the servlet twice. First it uses the jdbc:hg:http: driver for DDL, an
 * update and a query. Then it fetches the same query by plain HTTP GET in json, xml and the
 * default html format, and checks that bad commands and connection ids fail.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.util.FilePath;
import com.hg.util.SysManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JDBC Servlet: 按web.xml的映射(/jdbc)部署在本机Jetty中, 客户端以jdbc:hg:http:连接,
 * 浏览器GET取html/xml/json格式.
 */
public class JdbcServletTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Server jetty;

	private static int port;

	@BeforeClass
	public static void startJetty() throws Exception {
		// Servlet的主目录是Web应用的根目录, 这里是临时目录
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		tmp.newFolder("conf");
		jetty = new Server();
		// No port is set, so the connector binds an ephemeral one; getLocalPort is read only after
		// start, when the real number is known.
		ServerConnector http = new ServerConnector(jetty);
		http.setHost("localhost");
		jetty.addConnector(http);
		// 与WEB-INF/web.xml相同的映射
		ServletContextHandler web = new ServletContextHandler();
		web.setContextPath("/");
		web.setResourceBase(tmp.getRoot().getPath());
		web.addServlet(JdbcServlet.class, "/jdbc");
		jetty.setHandler(web);
		jetty.start();
		port = http.getLocalPort();

		// Loading the driver classes lets DriverManager resolve the jdbc:hg:http: and jdbc:hg:loc:
		// URLs used below.
		Class.forName("com.hg.jdbc.HgDriver");
		Class.forName("com.hg.jdbc.HgLocDriver");
		Connection manager = DriverManager.getConnection("jdbc:hg:loc:", "hg", "hg");
		manager.createStatement().execute("CREATE DATABASE WEBDB");
		manager.close();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		jetty.stop();
	}

	private static String get(String query) throws Exception {
		InputStream in = new URL("http://localhost:" + port + "/jdbc?" + query).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The loop ends when read returns -1 at end of stream. The bytes are decoded as UTF-8 so
		// the Chinese text compares exactly.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void httpDriverAndBrowserFormats() throws Exception {
		// The URL gives host and servlet path after "@", then the Jetty port, then the database
		// name, separated by colons.
		Connection c = DriverManager.getConnection("jdbc:hg:http:@localhost/jdbc:" + port + ":WEBDB", "hg", "hg");
		Statement st = c.createStatement();
		st.execute("CREATE TABLE W (ID BIGINT, NAME VARCHAR)");
		// The "&" in the value shows escaping per format: left raw in json, written as &amp; in
		// xml and html.
		assertEquals(1, st.executeUpdate("INSERT INTO W (ID, NAME) VALUES (7, '甲 & 乙')"));
		ResultSet rs = st.executeQuery("SELECT ID, NAME FROM W");
		assertTrue(rs.next());
		assertEquals(7, rs.getLong("ID"));
		assertEquals("甲 & 乙", rs.getString(2));
		c.close();

		// 浏览器: 不带连接号时用user/pass/inst开临时连接
		String q = "cmd=query&user=hg&pass=hg&inst=WEBDB&sql=" + URLEncoder.encode("SELECT NAME FROM W", "UTF-8");
		String json = get(q + "&format=json");
		assertTrue(json, json.indexOf("success:true") >= 0 && json.indexOf("rows:[[\"甲 & 乙\"]]") >= 0);
		String xml = get(q + "&format=xml");
		assertTrue(xml, xml.indexOf("<field>甲 &amp; 乙</field>") >= 0);
		String html = get(q);
		assertTrue(html, html.indexOf("<td>甲 &amp; 乙</td>") >= 0);

		// With no connid and no user fields, the unknown command is still reported in an XML
		// reply.
		String bad = get("cmd=drop_all&format=xml");
		assertTrue(bad, bad.indexOf("success=\"false\"") >= 0 && bad.indexOf("无效命令drop_all") >= 0);
		String lost = get("cmd=query&connid=0&sql=SELECT+1&format=xml");
		assertTrue(lost, lost.indexOf("success=\"false\"") >= 0 && lost.indexOf("无效连接") >= 0);
	}
}
