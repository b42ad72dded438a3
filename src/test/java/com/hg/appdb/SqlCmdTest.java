/*
 * Runs SqlCmd as a separate JVM that uses the test's class path and has the temporary folder as
 * both user.dir and working directory. It feeds the whole script on standard input and checks the
 * combined output. run writes and closes stdin first, reads stdout and stderr until end of stream,
 * and then requires the process to exit within 60 seconds with code 0. The tests split the output
 * on the hgsql> prompt to pick out the reply to each statement.
 */
package com.hg.appdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 控制台程序：以用户的方式从标准输入驱动SqlCmd，数据目录在临时目录中
 */
public class SqlCmdTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String input) throws Exception {
		File home = tmp.getRoot();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.dir=" + home.getPath(), "-Dfile.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), "com.hg.appdb.SqlCmd");
		pb.directory(home);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		OutputStream out = p.getOutputStream();
		out.write(input.getBytes("UTF-8"));
		// Closing stdin gives SqlCmd end of input, which is how the third test ends without an
		// exit command.
		out.close();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// The output is drained before waitFor so that the child cannot block on a full pipe.
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		assertTrue("SqlCmd did not end", p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		return buf.toString("UTF-8");
	}

	@Test
	public void consoleSession() throws Exception {
		String out = run("connect hg/hg;\n"
				+ "create database DB1;\n"
				+ "select DB_NAME from V_DATABASE;\n"
				+ "connect hg/hg@DB1;\n"
				+ "create table T1 (NAME varchar, QTY bigint);\n"
				+ "insert into T1 values ('apple', 3);\n"
				+ "insert into T1 values ('pear', 1);\n"
				+ "select NAME, QTY from T1\n"
				+ "  where QTY > 2;\n"
				+ "disconnect;\n"
				+ "select NAME from T1;\n"
				+ "connect hg/hg;\n"
				+ "drop database DB1;\n"
				+ "select DB_NAME from V_DATABASE;\n"
				+ "exit;\n");
		// Piece k is the reply to the k-th statement; the script has fourteen statements, the
		// select spread over two lines counting once, so there are fifteen pieces including the
		// banner before the first prompt.
		String[] answers = out.split("hgsql>");
		assertEquals(out, 15, answers.length);
		// the manager session lists the new database and the built-in one
		assertTrue(out, answers[3].indexOf("| DB1 ") >= 0 && answers[3].indexOf("| $RAM ") >= 0);
		// a statement over two lines is answered with a table of one row
		assertTrue(out, answers[8].matches("(?s).*\\| NAME +\\| QTY \\|.*\\| apple +\\| +3 \\|.*"));
		assertTrue(out, answers[8].indexOf("pear") < 0);
		// after disconnect no statement runs
		assertTrue(out, answers[10].indexOf("pear") < 0 && answers[10].indexOf("apple") < 0);
		// after DROP DATABASE only $RAM is listed
		assertTrue(out, answers[13].indexOf("| $RAM ") >= 0 && answers[13].indexOf("DB1") < 0);
		// CREATE DATABASE without URL puts the database under the home directory (${HOME}DB1)
		assertTrue(out, new File(tmp.getRoot(), "DB1/SYS/T_USER.XML").exists());
	}

	@Test
	public void expressionPrintsItsValue() throws Exception {
		// The line starting with # is an expression whose value, the upper-cased abc, must appear
		// in the output.
		String out = run("connect hg/hg@$RAM;\n#UPPER('abc');\n");
		assertTrue(out, out.indexOf("ABC") >= 0);
	}

	@Test
	public void wrongPasswordAndUnknownDatabaseAreRefused() throws Exception {
		// no exit command: end of input ends the program
		String out = run("connect hg/bad;\n"
				+ "connect hg/bad@$RAM;\n"
				+ "connect hg/hg@NODB;\n"
				+ "select 1;\n");
		// Each failed connect must produce its own message; the first, without a database, differs
		// from the second, which names $RAM, and the final select runs with no connection.
		assertTrue(out, out.indexOf("用户名或口令错误") >= 0);
		assertTrue(out, out.indexOf("口令错误！") >= 0);
		assertTrue(out, out.indexOf("数据库NODB不存在") >= 0);
		assertTrue(out, out.indexOf("未连接数据库") >= 0);
	}
}
