/*
 * Drives the manager's dialogs through their Swing components and checks the resulting database
 * state through a separate session. Modal dialogs block the thread that shows them, so each dialog
 * is opened on a daemon thread by async. The test thread then polls Window.getWindows until the
 * dialog or option pane appears, fills it and clicks a button. init must run first, because every
 * test shares the HUBDB database and the static sessions. The tests also share tables and users in
 * that one database.
 */
package com.hg.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.appdb.AppDbManager;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.jdbc.LocalConnection;
import com.hg.sql.Session;
import com.hg.swing.DbSession;
import com.hg.swing.RowSetTableModel;
import com.hg.util.FilePath;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 管理界面的对话框：在界面上填写字段、按确定，生成的DDL/DML在数据库上执行（需要DISPLAY指向Xvfb）
 */
public class HubDialogsTest {
	/**
	 * The class-level folder holds both the home path and the HUBDB files, so they are removed
	 * once after all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * dba checks results directly, while db is a second, separate connection wrapped for the
	 * dialogs, so the checks see what the dialogs committed.
	 */
	private static Session dba;
	private static DbSession db;
	private static SchemaNode schema;

	@BeforeClass
	public static void init() throws Exception {
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		AppDbManager manager = AppDbManager.getInstance();
		HashMap conf = new HashMap();
		conf.put("URL", FilePath.normalize(new File(tmp.getRoot(), "HUBDB").getPath()));
		manager.createDatabase("HUBDB", conf);
		dba = manager.connect("HUBDB", "HG", "HG");
		db = new DbSession(new LocalConnection(manager.connect("HUBDB", "HG", "HG")));
		// PUBLIC under the XML type is the schema the table, sequence, view, trigger and index
		// dialogs create objects in.
		schema = new SchemaNode("PUBLIC", "XML", db);
	}

	/** 在另一线程上执行（模式对话框会阻塞该线程） */
	private static Thread async(final Runnable r) {
		// Daemon threads keep a dialog left open by a failed test from holding the JVM alive.
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** 等待一个显示中的对话框出现 */
	private static Window waitFor(Class type) throws InterruptedException {
		// Polls for at most 200 rounds of 50 ms, about 10 seconds, and returns the first showing
		// window of the type; fail throws, so the trailing return is never reached.
		for (int i = 0; i < 200; i++) {
			Window[] ws = Window.getWindows();
			for (int j = 0; j < ws.length; j++) {
				if (ws[j].isShowing() && type.isInstance(ws[j])) {
					return ws[j];
				}
			}
			Thread.sleep(50);
		}
		fail("没有出现对话框 " + type.getName());
		return null;
	}

	/** 提示框（JOptionPane）：填入文本后按第一个按钮 */
	private static String answerOptionPane(String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Window[] ws = Window.getWindows();
			for (int j = 0; j < ws.length; j++) {
				// An option pane is recognised as any showing JDialog with a JOptionPane somewhere
				// in its component tree.
				if (ws[j].isShowing() && ws[j] instanceof JDialog
						&& find(ws[j], JOptionPane.class, null) != null) {
					JOptionPane pane = (JOptionPane) find(ws[j], JOptionPane.class, null);
					String msg = String.valueOf(pane.getMessage());
					// The first text field and first button are taken in depth-first order; with
					// text null the field is left as it is, so a plain message or confirm pane is
					// just answered with its first button.
					JTextField field = (JTextField) find(ws[j], JTextField.class, null);
					if (text != null && field != null) {
						field.setText(text);
					}
					((AbstractButton) find(ws[j], AbstractButton.class, null)).doClick();
					// The message is captured before the click so callers can assert on the text
					// shown, for example "名称不能为空".
					return msg;
				}
			}
			Thread.sleep(50);
		}
		fail("没有出现提示框");
		return null;
	}

	/** 按类型（及按钮文字或动作名）找组件 */
	private static Component find(Container c, Class type, String text) {
		// Searches depth first and returns the first match; when text is non-null the matching
		// component is cast to AbstractButton, so type must be a button class in that case.
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i])) {
				if (text == null) {
					return cs[i];
				}
				AbstractButton b = (AbstractButton) cs[i];
				// A button matches either its visible text or its Action's NAME, which covers
				// buttons built from actions whose text may differ.
				if (text.equals(b.getText()) || (b.getAction() != null
						&& text.equals(b.getAction().getValue(javax.swing.Action.NAME)))) {
					return b;
				}
			}
			if (cs[i] instanceof Container) {
				Component f = find((Container) cs[i], type, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void click(Container c, String text) {
		((AbstractButton) find(c, AbstractButton.class, text)).doClick();
	}

	/** 显示对话框，填写字段，按确定 */
	private static EditDialog fill(Runnable show, String[] values) throws InterruptedException {
		// values holds name/value pairs, so {"name","EMP"} becomes setValue("name","EMP"); an odd
		// length would run past the array end.
		Thread t = async(show);
		EditDialog d = (EditDialog) waitFor(EditDialog.class);
		for (int i = 0; i < values.length; i += 2) {
			d.setValue(values[i], values[i + 1]);
		}
		click(d, "确定");
		// After the confirm click, join waits up to 5 seconds for showDialog to return; a timeout
		// does not fail here, and the later assertions catch it.
		t.join(5000);
		return d;
	}

	private static void assertRefused(String sql) {
		try {
			// Only HgException counts as a refusal; any other exception propagates and fails the
			// test.
			dba.execute(sql);
			fail("应被拒绝: " + sql);
		} catch (HgException e) {
			// expected
		}
	}

	@Test
	public void createTableWithColumnsThenAddColumn() throws Exception {
		final TableDialog dialog = new TableDialog(schema, db);
		// Column rows go straight into the editor's RowSet before the dialog is shown: ID as
		// BIGINT primary key and NAME as not null with no type set.
		SequenceColumn columns = (SequenceColumn) dialog.fieldEditor.component;
		RowSet rs = columns.model.rowSet;
		Row r = rs.add();
		r.set("NAME", "ID");
		r.set("DATA_TYPE", "BIGINT");
		r.set("PRIMARY", "true");
		r = rs.add();
		r.set("NAME", "NAME");
		r.set("NOTNULL", "true");
		fill(new Runnable() {
			public void run() {
				dialog.showDialog();
			}
		}, new String[] { "name", "EMP" });
		assertTrue(dialog.confirmed);
		// The second insert repeats key 1 and the third omits NAME, so they check the primary key
		// and the NOT NULL constraint.
		dba.execute("INSERT INTO EMP VALUES (1, 'a')");
		assertRefused("INSERT INTO EMP VALUES (1, 'b')");
		assertRefused("INSERT INTO EMP (ID) VALUES (2)");

		// 表编辑器字段页按"增加字段"，数量1，填写字段；数据页的表格随即显示新字段
		TableEditor editor = new TableEditor(schema, "EMP", db);
		final Container panel = (Container) editor.createPanel();
		// The add-column button first asks for a count in a modal pane, so it is clicked on
		// another thread while answerOptionPane enters 1.
		Thread t = async(new Runnable() {
			public void run() {
				click(panel, "增加字段");
			}
		});
		answerOptionPane("1");
		EditDialog page = (EditDialog) waitFor(AddColumnPage.class);
		page.setValue("name", "AGE");
		page.setValue("type", "INT");
		click(page, "确定");
		t.join(5000);
		// Three columns means ID, NAME and the new AGE, and AGE is at zero-based index 2.
		assertEquals(3, editor.dataTable.getColumnCount());
		assertEquals("AGE", editor.dataTable.getColumnName(2));
		dba.execute("UPDATE EMP SET AGE = 30");
		assertEquals(30, dba.queryRowSet("SELECT AGE FROM EMP").get(0).getInt("AGE"));
	}

	/** HTML模式的新建表：表单填URL和ROW_XPATH，字段由映射面板对应到单元格，建成的表读出网页的行 */
	@Test
	public void htmlTableFromFormReadsRows() throws Exception {
		File web = tmp.newFolder("web");
		// The page has one header row of th cells and two data rows; "//tr[td]" keeps only rows
		// with td cells, so the header is skipped and two rows come back, with Wuhan at index 1.
		java.nio.file.Files.write(new File(web, "cities.htm").toPath(), ("<html><body><table><tr><th>City</th></tr>"
				+ "<tr><td>Beijing</td></tr><tr><td>Wuhan</td></tr></table></body></html>").getBytes("UTF-8"));
		// The schema URL is the folder with a trailing slash, and the table's url field gives only
		// the file name.
		dba.execute("CREATE SCHEMA WEB TYPE HTML URL '" + FilePath.normalize(web.getPath()) + "/'");
		final TableDialog dialog = new TableDialog(new SchemaNode("WEB", "HTML", db), db);
		Row r = ((XmlColumnMappingPanel) dialog.fieldEditor.component).model.rowSet.add();
		r.set("NAME", "CITY");
		r.set("ELEMENT", "td[1]");
		fill(new Runnable() {
			public void run() {
				dialog.showDialog();
			}
		}, new String[] { "name", "C", "url", "cities.htm", "row_xpath", "//tr[td]" });
		RowSet rows = dba.queryRowSet("SELECT CITY FROM WEB.C");
		assertEquals(2, rows.size());
		assertEquals("Wuhan", rows.get(1).getString("CITY"));
	}

	/** 名称为空时确定被拒绝，对话框留着，不执行任何语句 */
	@Test
	public void emptyRequiredFieldIsRefused() throws Exception {
		final SequenceDialog dialog = new SequenceDialog(schema, db);
		Thread t = async(new Runnable() {
			public void run() {
				dialog.showDialog();
			}
		});
		// The dialog must be showing before setValue and the click, or the values would go to an
		// unrealised dialog.
		waitFor(SequenceDialog.class);
		dialog.setValue("start", "5");
		// The click runs on its own thread because the empty-name message is itself modal and
		// would block the test thread until answered.
		Thread c = async(new Runnable() {
			public void run() {
				click(dialog, "确定");
			}
		});
		assertEquals("名称不能为空", answerOptionPane(null));
		c.join(5000);
		// After the refusal the dialog stays open and unconfirmed, so the same instance can be
		// fixed and confirmed again.
		assertTrue(dialog.isShowing());
		assertTrue(!dialog.confirmed);
		dialog.setValue("name", "SQ1");
		click(dialog, "确定");
		t.join(5000);
		assertTrue(dialog.confirmed);
		dba.execute("CREATE TABLE N (ID BIGINT SEQUENCE SQ1, V VARCHAR)");
		dba.execute("INSERT INTO N (V) VALUES ('a')");
		// The sequence was created with start 5, so the first generated ID is 5.
		assertEquals(5, dba.queryRowSet("SELECT ID FROM N").get(0).getInt("ID"));
	}

	@Test
	public void viewTriggerAndIndex() throws Exception {
		dba.execute("CREATE TABLE SRC (A VARCHAR, B BIGINT)");
		dba.execute("INSERT INTO SRC VALUES ('x', 1)");
		dba.execute("INSERT INTO SRC VALUES ('y', 2)");
		final CreateViewForm view = new CreateViewForm(schema, db);
		fill(new Runnable() {
			public void run() {
				view.showDialog();
			}
		}, new String[] { "name", "V2", "sql", "SELECT A FROM SRC WHERE B > 1" });
		assertEquals("y", dba.queryRowSet("SELECT * FROM V2").get(0).getString("A"));

		dba.execute("CREATE TABLE LOG (MSG VARCHAR)");
		final TriggerPanel triggers = new TriggerPanel(schema, db);
		// Table name and display mode are set on the fields directly instead of through the tree,
		// before addNew opens the trigger dialog.
		triggers.tableName = "SRC";
		triggers.displayMode = 1;
		fill(new Runnable() {
			public void run() {
				try {
					triggers.addNew();
				} catch (HgException e) {
					throw new RuntimeException(e);
				}
			}
		}, new String[] { "name", "TR1", "source", "INSERT INTO LOG VALUES (:TYPE)" });
		dba.execute("INSERT INTO SRC VALUES ('z', 3)");
		assertEquals(2, dba.queryRowSet("SELECT * FROM LOG").size());
		assertEquals(1, triggers.queryRows().size());

		// 索引：在表编辑器的字段页选中字段，按"创建索引"并输入名称
		final TableEditor editor = new TableEditor(schema, "SRC", db);
		editor.createPanel();
		// Selecting row 0 of the column table picks column A, the first column of SRC, as the
		// index column.
		editor.columnTable.setRowSelectionInterval(0, 0);
		async(new Runnable() {
			public void run() {
				editor.createIndex();
			}
		});
		answerOptionPane("IX_SRC_A");
		IndexPage indexes = new IndexPage(schema, db);
		indexes.tableName = "SRC";
		indexes.level = 1;
		// createIndex finishes on the other thread after the name pane is answered, so the index
		// list is polled for up to 100 × 50 ms.
		for (int i = 0; i < 100 && indexes.queryRows().size() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("IX_SRC_A", indexes.queryRows().get(0).getString("INDEX_NAME"));
	}

	/** 表编辑器：表格中修改的值写回表中，删除一行，约束的禁用、删除与增加 */
	@Test
	public void tableEditorWritesRowEditsBack() throws Exception {
		dba.execute("CREATE TABLE ED (K VARCHAR PRIMARY KEY, V BIGINT)");
		dba.execute("INSERT INTO ED VALUES ('a', 1)");
		dba.execute("INSERT INTO ED VALUES ('b', 2)");
		final TableEditor editor = new TableEditor(schema, "ED", db);
		editor.createPanel();
		RowSetTableModel model = (RowSetTableModel) editor.dataTable.getModel();
		assertEquals(2, model.getRowCount());
		// Row 1, column 1 is V of the row with K = 'b'; setting it through the model writes the
		// value to the table at once, and row 'a' stays 1.
		model.setValueAt("7", 1, 1);
		assertEquals(7, dba.queryRowSet("SELECT V FROM ED WHERE K = 'b'").get(0).getInt("V"));
		assertEquals(1, dba.queryRowSet("SELECT V FROM ED WHERE K = 'a'").get(0).getInt("V"));
		// revokeRole called with a data row deletes that row from ED, leaving one row.
		editor.revokeRole(model.rowSet.get(0));
		assertEquals(1, dba.queryRowSet("SELECT * FROM ED").size());

		// "P" names the primary key constraint, and disabling it is visible as F_ENABLE false in
		// SYS.DATASET_PK.
		editor.setConstraintEnabled("P", false);
		assertEquals("false", String.valueOf(dba.queryRowSet("SELECT F_ENABLE FROM SYS.DATASET_PK WHERE F_SET_NAME = 'ED'")
				.get(0).get("F_ENABLE")));
		async(new Runnable() {
			public void run() {
				editor.dropConstraints("P");
			}
		});
		// The first button of the confirm pane starts the drop on the other thread, so the
		// catalogue is polled until the key row is gone.
		answerOptionPane(null);
		for (int i = 0; i < 100 && dba.queryRowSet("SELECT * FROM SYS.DATASET_PK WHERE F_SET_NAME = 'ED'").size() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, dba.queryRowSet("SELECT * FROM SYS.DATASET_PK WHERE F_SET_NAME = 'ED'").size());
		// With the key dropped, a new row inserts freely; addKey(true) on the selected K then
		// restores uniqueness, so a second 'c' is refused.
		dba.execute("INSERT INTO ED VALUES ('c', 3)");

		// 字段页选中K，按主键：alter table ... modify K to K VARCHAR PRIMARY KEY
		editor.columnTable.setRowSelectionInterval(0, 0);
		editor.addKey(true);
		assertRefused("INSERT INTO ED VALUES ('c', 4)");
	}

	/** 授权对话框：选表权限SELECT并授权，第二个用户可查询；回收后再次拒绝 */
	@Test
	public void privilegeDialogGrantsAndRevokes() throws Exception {
		dba.execute("CREATE TABLE PT (A VARCHAR)");
		dba.execute("INSERT INTO PT VALUES ('x')");
		dba.execute("CREATE USER U2 PASSWORD P2");
		Session u2 = AppDbManager.getInstance().connect("HUBDB", "U2", "P2");
		try {
			u2.queryRowSet("SELECT * FROM PUBLIC.PT");
			fail("未授权应被拒绝");
		} catch (HgException e) {
			// expected
		}
		PrivilegeDialog dialog = new PrivilegeDialog(db);
		dialog.principalName = "U2";
		dialog.principalKind = PrivilegeDialog.USER_MODE;
		// The object type combo and the privilege list are indexed alike, so index 3 must be
		// chosen in both; the condition text limits the grant to PT.
		dialog.objectTypeCombo.setSelectedIndex(3);
		dialog.privilegeLists[3].setSelectedValue("SELECT", false);
		dialog.conditionText.setText("TABLE_NAME='PT'");
		click(dialog.getContentPane(), "授权");
		assertEquals(1, u2.queryRowSet("SELECT * FROM PUBLIC.PT").size());
		// Revoking uses the same dialog state as the grant, so the principal, privilege and
		// condition set above apply again.
		click(dialog.getContentPane(), "回收权限");
		try {
			u2.queryRowSet("SELECT * FROM PUBLIC.PT");
			fail("回收后应被拒绝");
		} catch (HgException e) {
			// expected
		}
		// The dialog was never shown, and dispose releases its window resources.
		dialog.dispose();
	}
}
