/*
 * Builds a shared test database once per JVM in a temporary folder that is deleted at JVM exit. It
 * also offers helpers for the GUI tests. localConnection gives connection settings for that
 * database, click presses a button on the event thread without waiting for any modal dialog it
 * opens, and field reads private fields by reflection.
 */
package com.hg.hub;

import com.hg.appdb.AppDbManager;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.FilePath;
import com.hg.util.SysManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.rules.TemporaryFolder;

/**
 * 管理器测试的数据：临时目录中的数据库HUBT，XML模式X1(表GOODS 3行)和第二个用户U2
 */
class HubTestData {
	/**
	 * A non-null dir marks the database as created; synchronized keeps two tests from creating it
	 * twice.
	 */
	static File dir;

	/** 数据库在本JVM中只建一次，目录在JVM退出时删除 */
	static synchronized void createDatabase() throws Exception {
		if (dir != null) {
			return;
		}
		// Without a rule to manage it, the folder is created and later deleted by hand, in a
		// shutdown hook so it lasts as long as the JVM.
		final TemporaryFolder tmp = new TemporaryFolder();
		tmp.create();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				tmp.delete();
			}
		});
		dir = tmp.getRoot();
		SysManager.homePath = FilePath.normalize(dir.getPath());
		AppDbManager manager = AppDbManager.getInstance();
		HashMap conf = new HashMap();
		conf.put("URL", FilePath.normalize(new File(dir, "HUBT").getPath()));
		manager.createDatabase("HUBT", conf);
		Session dba = manager.connect("HUBT", "HG", "HG");
		dba.execute("CREATE SCHEMA X1 TYPE XML URL '" + FilePath.normalize(new File(dir, "X1").getPath()) + "/'");
		dba.execute("CREATE TABLE X1.GOODS (NAME VARCHAR, QTY BIGINT)");
		dba.execute("INSERT INTO X1.GOODS VALUES ('apple', 3)");
		dba.execute("INSERT INTO X1.GOODS VALUES ('pear', 7)");
		dba.execute("INSERT INTO X1.GOODS VALUES ('plum', 5)");
		// Committing makes the three GOODS rows visible to the other sessions the tests open.
		dba.execute("COMMIT");
		dba.execute("CREATE USER U2 PASSWORD P2");
	}

	/** 本地连接HUBT的连接设置(ConnectionDialog保存的各列) */
	static Row localConnection() throws Exception {
		// A one-row RowSet with the five columns the connect code reads; callers change INST, as
		// an empty value gives a manager connection.
		ArrayList fields = new ArrayList();
		String[] names = { "NAME", "TYPE", "USER", "PASSWORD", "INST" };
		for (int i = 0; i < names.length; i++) {
			fields.add(new Field(names[i]));
		}
		Row row = new RowSet(fields).add();
		row.set("NAME", "test");
		row.set("TYPE", "LOC");
		row.set("USER", "HG");
		row.set("PASSWORD", "HG");
		row.set("INST", "HUBT");
		return row;
	}

	/** 在事件线程上按按钮；按钮打开的模式对话框不挡住调用者 */
	static void click(final AbstractButton b) throws Exception {
		// invokeLater queues the click, and the empty invokeAndWait returns once that event has
		// run. If the click opens a modal dialog, the dialog's nested event loop still runs the
		// empty task, so the caller is not blocked.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * getDeclaredField looks only in the object's own class, so the field must be declared there,
	 * not inherited.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
