package com.hg.sql;

import com.hg.appdb.AppDbManager;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.io.File;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * GRANT/REVOKE 对第二个用户生效：表级权限、行级(SELECT@)条件、收回后再次拒绝。
 */
public class GrantRevokeTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static void assertRefused(Session s, String sql) {
		try {
			s.execute(sql);
			fail("refused: " + sql);
		} catch (HgException e) {
			// 没有权限
		}
	}

	@Test
	public void grantAndRevokeForSecondUser() throws Exception {
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		AppDbManager manager = AppDbManager.getInstance();
		HashMap conf = new HashMap();
		conf.put("URL", FilePath.normalize(new File(tmp.getRoot(), "GRANTDB").getPath()));
		manager.createDatabase("GRANTDB", conf);
		Session dba = manager.connect("GRANTDB", "HG", "HG");
		dba.execute("CREATE TABLE T (A VARCHAR)");
		dba.execute("INSERT INTO T VALUES ('x')");
		dba.execute("INSERT INTO T VALUES ('y')");
		dba.execute("CREATE USER U2 PASSWORD P2 SCHEMA PUBLIC");

		Session u2 = manager.connect("GRANTDB", "U2", "P2");
		assertRefused(u2, "SELECT * FROM T");

		dba.execute("GRANT SELECT TO USER U2 ON TABLE_NAME = 'T'");
		assertEquals(2, u2.queryRowSet("SELECT * FROM T").size());
		assertRefused(u2, "INSERT INTO T VALUES ('z')");

		dba.execute("GRANT SELECT@PUBLIC.T TO USER U2 ON A = 'x'");
		assertEquals(1, u2.queryRowSet("SELECT * FROM T").size());

		dba.execute("REVOKE SELECT FROM USER U2");
		assertRefused(u2, "SELECT * FROM T");
	}
}
