/*
 * Starts Jetty with the project's web.xml on a temporary root, plus a GreenMail SMTP server and an
 * Apache FtpServer, then sets the static handler fields for that root and an admin account. Tests
 * drive the servlet both through ServerConnection and through plain HTTP GET queries whose _func,
 * _totype and _format parameters choose the action. Replies are the document bytes or an XML
 * envelope whose success attribute is read by xmlResult or xmlError. The class-level setup must
 * run before any test, and the servers are stopped once after all tests.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.util.FilePath;
import com.hg.util.SysManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * XDocServlet在Jetty中(src/main/webapp/WEB-INF/web.xml)：客户端ServerConnection及HTTP请求执行各_func命令，
 * 运行结果以流、临时文件、邮件(GreenMail)、FTP(Apache FtpServer)输出；权限及出错的请求被拒绝
 */
public class DocRequestHandlerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Server jetty;
	private static String base;
	private static GreenMail smtp;
	private static FtpServer ftp;
	private static int ftpPort;
	private static File ftpHome;

	static int freePort() throws Exception {
		// Port 0 makes the OS choose a free port; the socket is closed so the server can bind that
		// port.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@BeforeClass
	public static void start() throws Exception {
		File home = tmp.getRoot();
		SysManager.homePath = FilePath.normalize(home.getPath());
		new File(home, "conf").mkdirs();
		new File(home, "demo").mkdirs();
		FileOutputStream users = new FileOutputStream(new File(home, "conf/docUser.xml"));
		// The guest may only run templates under /demo; the admin comes from the static fields set
		// below.
		users.write(("<users><user name=\"guest\" password=\"pw\"><func name=\"run\"><url>/demo/*</url></func>"
				+ "</user></users>").getBytes("UTF-8"));
		users.close();
		FileOutputStream tpl = new FileOutputStream(new File(home, "demo/report.xdoc"));
		XmlReader.writeXdoc(DocExportTest.template(), tpl);
		tpl.close();

		jetty = new Server();
		ServerConnector http = new ServerConnector(jetty);
		http.setHost("localhost");
		jetty.addConnector(http);
		WebAppContext web = new WebAppContext();
		web.setContextPath("/");
		// The descriptor path is relative to the working directory, so tests must run from the
		// project root.
		web.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		web.setResourceBase(home.getPath());
		// Parent loader priority makes the web app use the test's classes, so the static fields
		// set here are the ones the servlet reads.
		web.setParentLoaderPriority(true);
		web.setThrowUnavailableOnStartupException(true);
		jetty.setHandler(web);
		jetty.start();
		// The servlet is mapped at /xdoc; every request goes to this URL with a query string.
		base = "http://localhost:" + http.getLocalPort() + "/xdoc";
		// 服务只初始化一次(同一JVM中可能已由其它Web应用初始化)：根目录、管理员及用户表指向本测试
		DocRequestHandler.rootPath = FilePath.normalize(home.getPath());
		DocRequestHandler.userName = "admin";
		DocRequestHandler.userPass = "secret";
		DocUser.loadUsers();

		int smtpPort = freePort();
		smtp = new GreenMail(new ServerSetup(smtpPort, "localhost", "smtp"));
		smtp.start();
		// The SMTP port is passed as a system property for the mail sender.
		System.setProperty("mail.smtp.port", String.valueOf(smtpPort));
		SysManager.setProperty("doc.mailFrom", "xdoc@localhost");

		ftpHome = tmp.newFolder("ftp");
		ftpPort = freePort();
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setPort(ftpPort);
		lf.setServerAddress("localhost");
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("up");
		user.setPassword("pw");
		user.setHomeDirectory(ftpHome.getPath());
		// WritePermission lets the FTP user store files in its home folder.
		List auth = new ArrayList();
		auth.add(new WritePermission());
		user.setAuthorities(auth);
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(user);
		ftp = sf.createServer();
		ftp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		smtp.stop();
		ftp.stop();
	}

	static byte[] get(String query) throws Exception {
		// getInputStream throws on an HTTP error status, so a request that is refused at the HTTP
		// level fails the test.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "?" + query).openConnection();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read returns -1 at the end of the response.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static String getText(String query) throws Exception {
		return new String(get(query), "UTF-8");
	}

	static final String ADMIN = "_username=admin&_userpass=secret";

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void clientManagesFilesAndRunsReports() throws Exception {
		ServerConnection sc = new ServerConnection();
		sc.login(base, "admin", "secret");
		sc.makeDir("/work");
		sc.upload(new ByteArrayInputStream(XmlReader.toXml(DocExportTest.template()).getBytes("UTF-8")),
				"/work/a.xdoc");
		// Directory and document listings are lists of maps keyed by column name, such as NAME.
		assertEquals("work", ((Map) firstNamed(sc.listDirs("/"), "work")).get("NAME"));
		assertEquals("a.xdoc", ((Map) sc.listDocs("/work").get(0)).get("NAME"));
		ArrayList names = new ArrayList();
		List params = sc.listParams("/work/a.xdoc");
		for (int i = 0; i < params.size(); i++) {
			names.add(((Map) params.get(i)).get("NAME"));
		}
		// The parameters come back in the template's order, who before qty.
		assertEquals("[who, qty]", names.toString());
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		HashMap p = new HashMap();
		p.put("who", "Client");
		p.put("qty", "7");
		sc.runReport("/work/a.xdoc", p, "pdf", 1.0, pdf);
		PdfReader reader = new PdfReader(pdf.toByteArray());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).indexOf("Report for Client") >= 0);
		ByteArrayOutputStream down = new ByteArrayOutputStream();
		sc.download(down, "/work/a.xdoc");
		// The download is the stored template, so the expression is still unevaluated.
		assertTrue(new String(down.toByteArray(), "UTF-8").indexOf("{%P('who')%}") >= 0);
		sc.rename("/work/a.xdoc", "b.xdoc");
		assertEquals("b.xdoc", ((Map) sc.listDocs("/work").get(0)).get("NAME"));
		Properties env = sc.getEnvironment();
		assertTrue(env.containsKey("doc.sFont"));
		assertTrue(sc.about().indexOf("6.9.7") >= 0);
		sc.remove("/work");
		// Removing a directory also removes its contents; a.xdoc had been renamed to b.xdoc inside
		// it.
		assertTrue(!new File(tmp.getRoot(), "work").exists());
		sc.close();

		// to: tmp then down, and the run's stream formats
		String tmpId = xmlResult(getText(ADMIN + "&_func=run&_dir=/demo/report.xdoc&who=T&qty=1&_totype=tmp&_format=txt"));
		assertTrue(getText("_func=down&_tmpid=" + tmpId).indexOf("Report for T") >= 0);
		// to converts without running: the template's expressions stay
		String txt = getText(ADMIN + "&_func=to&_dir=/demo/report.xdoc&_format=txt&who=X");
		assertTrue(txt, txt.indexOf("Report for {%P('who')%}") >= 0);
		assertTrue(getText("_func=builder").indexOf("com.hg.xdoc.XDocApplet.class") >= 0);
		assertTrue(getText("_func=viewer").indexOf("com.hg.xdoc.XDocViewApplet.class") >= 0);
		assertTrue(getText(ADMIN + "&_dir=/demo/report.xdoc&_format=java").indexOf("com.hg.docviewer.JpdApplet.class") >= 0);
	}

	/**
	 * Returns the first row whose NAME equals the given name, or null.
	 */
	static Object firstNamed(List rows, String name) {
		for (int i = 0; i < rows.size(); i++) {
			if (name.equals(((Map) rows.get(i)).get("NAME"))) {
				return rows.get(i);
			}
		}
		return null;
	}

	/**
	 * Fails unless success="true"; returns the text of the result element.
	 */
	static String xmlResult(String xml) throws Exception {
		org.dom4j.Element root = new org.dom4j.io.SAXReader().read(new java.io.StringReader(xml)).getRootElement();
		assertEquals(xml, "true", root.attributeValue("success"));
		return root.element("result").getText();
	}

	/**
	 * Fails unless success="false"; returns the text of the error element.
	 */
	static String xmlError(String xml) throws Exception {
		org.dom4j.Element root = new org.dom4j.io.SAXReader().read(new java.io.StringReader(xml)).getRootElement();
		assertEquals(xml, "false", root.attributeValue("success"));
		return root.element("error").getText();
	}

	/** JNDI上下文：只有一个H2数据源，名为jdbc/doc */
	public static class H2Context implements javax.naming.spi.InitialContextFactory {
		static org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();

		public javax.naming.Context getInitialContext(java.util.Hashtable env) {
			// A dynamic proxy implements Context: lookup of "jdbc/doc" returns the data source,
			// close does nothing, and any other call throws NameNotFoundException with its first
			// argument, or an empty name when there are none.
			return (javax.naming.Context) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { javax.naming.Context.class }, new java.lang.reflect.InvocationHandler() {
						public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Exception {
							if (m.getName().equals("lookup") && "jdbc/doc".equals(String.valueOf(args[0]))) {
								return ds;
							}
							if (m.getName().equals("close")) {
								return null;
							}
							throw new javax.naming.NameNotFoundException(String.valueOf(args == null ? "" : args[0]));
						}
					});
		}
	}

	@Test
	public void queriesANamedConnection() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the last connection closes,
		// so the server sees the table.
		H2Context.ds.setURL("jdbc:h2:mem:docq;DB_CLOSE_DELAY=-1");
		java.sql.Connection c = H2Context.ds.getConnection();
		c.createStatement().execute("CREATE TABLE FRUIT(NAME VARCHAR(20), QTY INT)");
		c.createStatement().execute("INSERT INTO FRUIT VALUES('Apple', 12), ('Pear', 3)");
		c.close();
		// The initial context factory property makes JNDI lookups in the server use H2Context; it
		// is cleared in finally so later tests are not affected.
		System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, H2Context.class.getName());
		try {
			ServerConnection sc = new ServerConnection();
			sc.login(base, "admin", "secret");
			List rows = sc.query("jdbc/doc", "select NAME, QTY from FRUIT order by QTY");
			assertEquals(2, rows.size());
			// Ordered by QTY, Pear (3) comes before Apple (12).
			assertEquals("Pear", ((Map) rows.get(0)).get("NAME"));
			// _rows caps the rows returned
			String one = getText(ADMIN + "&_func=query&_conn=jdbc/doc&_sql=" + enc("select NAME from FRUIT") + "&_rows=1");
			// Splitting on "<row " and subtracting one counts the row elements; _rows=1 must leave
			// one.
			assertEquals(one, 1, one.split("<row ").length - 1);
			// metadata: the tables of a schema
			assertTrue(sc.query("jdbc/doc", "table:PUBLIC").toString().indexOf("TABLE_NAME=FRUIT") >= 0);
			sc.close();
			assertTrue(xmlError(getText(ADMIN + "&_func=query&_conn=nosuch&_sql=select+1")).indexOf("无效的连接名称") >= 0);
		} finally {
			System.clearProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
		}
	}

	@Test
	public void mailsTheRunDocument() throws Exception {
		xmlResult(getText(ADMIN + "&_dir=/demo/report.xdoc&who=Mail&qty=3&_totype=mail&_format=pdf"
				+ "&_mailto=boss@localhost&_subject=Report&_content=" + enc("see attachment")));
		// Waits up to 5 seconds for one message.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage msg = smtp.getReceivedMessages()[0];
		assertEquals("Report", msg.getSubject());
		// the sender is doc.mailFrom (mail.conf defFrom only when it is empty)
		assertEquals("xdoc@localhost", msg.getFrom()[0].toString());
		MimeMultipart mp = (MimeMultipart) msg.getContent();
		// Part 0 is the text content; part 1 is the PDF attachment.
		PdfReader reader = new PdfReader(mp.getBodyPart(1).getInputStream());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).indexOf("Report for Mail") >= 0);
	}

	@Test
	public void uploadsTheRunDocumentByFtp() throws Exception {
		// ";type=i" asks for a binary transfer in the FTP URL.
		String url = "ftp://up:pw@localhost:" + ftpPort + "/r.txt;type=i";
		xmlResult(getText(ADMIN + "&_dir=/demo/report.xdoc&who=Ftp&qty=3&_totype=url&_format=txt&_urlto=" + enc(url)));
		File f = new File(ftpHome, "r.txt");
		// The upload may finish after the reply, so the file is polled for up to about 5 seconds.
		for (int i = 0; i < 50 && !f.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(new FilePath(f.getPath()).readBytes(), "UTF-8").indexOf("Report for Ftp") >= 0);
	}

	@Test
	public void refusesBadRequests() throws Exception {
		// no login, a wrong password, a user without the right
		assertTrue(xmlError(getText("_func=dirlist&_dir=/")).indexOf("用户名或密码错误") >= 0);
		assertTrue(xmlError(getText("_func=open&_username=admin&_userpass=bad")).indexOf("用户名或口令错误") >= 0);
		assertTrue(xmlError(getText("_func=mkdir&_dir=/x&_username=guest&_userpass=pw")).indexOf("无权") >= 0);
		// the guest may run what docUser.xml allows
		assertTrue(getText("_dir=/demo/report.xdoc&_format=txt&who=G&_username=guest&_userpass=pw").indexOf("Report for G") >= 0);
		// an unknown func, a path outside the root, a disallowed extension
		assertTrue(xmlError(getText(ADMIN + "&_func=nosuch")).indexOf("无效func") >= 0);
		// A path with ".." that leaves the root is refused.
		assertTrue(xmlError(getText(ADMIN + "&_func=down&_dir=" + enc("/../outside.xdoc"))).indexOf("无效的路径") >= 0);
		assertTrue(xmlError(getText(ADMIN + "&_func=up&_dir=/demo/x.exe&_data=AAAA")).indexOf("无效的文件类型") >= 0);
		// The refused upload must not have created the file.
		assertTrue(!new File(tmp.getRoot(), "demo/x.exe").exists());
		// pnt prints on the server (DocPrintTest prints on CUPS): an unknown printer is reported
		assertTrue(xmlError(getText(ADMIN + "&_dir=/demo/report.xdoc&_totype=pnt&_pnt=NO_SUCH_PRINTER")).indexOf("NO_SUCH_PRINTER") >= 0);
		// a bad template gives an error document in the asked format
		String err = getText(ADMIN + "&_func=to&_format=txt&_xdoc=" + enc("<xdoc><body"));
		assertTrue(err, err.indexOf("Exception") >= 0);
	}
}
