/*
 * Drives the manager's main window against the shared database. select expands the schema tree
 * label by label on the event thread and returns the selected node's panel, whose dataTable the
 * tests read. The tests cover table data, a SQL query with its chart, printing to a cups-pdf
 * printer, creating and dropping a database, and raw data of a view and of a table with an
 * uncommitted edit. Every test first calls createDatabase, SysManager.init and showFrame, then
 * connects.
 */
package com.hg.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.data.Row;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.Test;

/**
 * 管理器主窗口：本地连接，展开模式树看表的数据，SQL命令的结果和图表，打印表格
 */
public class SqlhubFrameTest {
	/** 按显示名称逐级展开并选中节点，返回节点对象 */
	private static BasePanel select(final String[] labels) throws Exception {
		// A one-element array lets the anonymous Runnable hand its result back to the calling
		// thread.
		final BasePanel[] result = new BasePanel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SchemaTree tree = SqlhubFrame.mainFrame.tree;
				TreePath path = new TreePath(tree.getModel().getRoot());
				for (int i = 0; i < labels.length; i++) {
					tree.expandPath(path);
					TreeNode node = (TreeNode) path.getLastPathComponent();
					for (int j = 0; j < node.getChildCount(); j++) {
						// If no child matches a label, the path stays unchanged and the parent
						// ends up selected; with duplicate labels the last match wins.
						if (node.getChildAt(j).toString().equals(labels[i])) {
							path = path.pathByAddingChild(node.getChildAt(j));
						}
					}
				}
				tree.setSelectionPath(path);
				// The cast fails if the selected node's user object is not a BasePanel.
				result[0] = (BasePanel) ((BrowserTreeNode) path.getLastPathComponent()).getUserObject();
			}
		});
		return result[0];
	}

	@Test(timeout = 120000)
	public void browseQueryChartAndPrint() throws Exception {
		HubTestData.createDatabase();
		SysManager.init();
		SqlhubFrame.showFrame();
		SqlhubFrame.mainFrame.connect(HubTestData.localConnection());

		BasePanel goods = select(new String[] { "XML模式", "X1", "GOODS" });
		assertEquals(3, goods.dataTable.getRowCount());
		BasePanel users = select(new String[] { "用户" });
		// Two users are expected: HG and U2, created by HubTestData.
		assertEquals(2, users.dataTable.getRowCount());

		final SqlConsolePanel console = (SqlConsolePanel) select(new String[] { "SQL命令" });
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				console.sqlEditor.setText("select NAME, QTY from X1.GOODS");
				console.runSql();
				// The chart is given the console connection's last result set explicitly, right
				// after runSql on the same event-thread task.
				console.chartPanel.setRowSet(console.connection.resultRowSet);
			}
		});
		assertEquals(3, console.resultTable.getRowCount());
		boolean chart = false;
		Component[] cs = console.chartPanel.getComponents();
		for (int i = 0; i < cs.length; i++) {
			chart |= cs[i] instanceof org.jfree.chart.ChartPanel;
		}
		assertTrue(chart);

		// 打印到CUPS的cups-pdf打印机，它把每个作业写成一个PDF
		File spool = new File("/var/spool/cups-pdf");
		// Assume marks the rest as skipped, not failed, when no print service or spool folder
		// exists.
		Assume.assumeTrue(PrintServiceLookup.lookupPrintServices(null, null).length > 0 && spool.isDirectory());
		// Starting one second earlier allows for coarse file timestamps when matching the new PDF.
		long start = System.currentTimeMillis() - 1000;
		select(new String[] { "XML模式", "X1", "GOODS" });
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SqlhubFrame.mainFrame.printTable();
			}
		});
		JDialog printDialog = null;
		for (int t = 0; t < 100 && printDialog == null; t++) {
			Thread.sleep(100);
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++) {
				// The print dialog is recognised as any showing JDialog that has a default button.
				if (ws[i] instanceof JDialog && ws[i].isShowing() && ((JDialog) ws[i]).getRootPane().getDefaultButton() != null) {
					printDialog = (JDialog) ws[i];
				}
			}
		}
		HubTestData.click(printDialog.getRootPane().getDefaultButton());
		File pdf = null;
		// Polls for up to 300 × 100 ms, 30 seconds, for a non-empty PDF newer than start.
		for (int t = 0; t < 300 && pdf == null; t++) {
			Thread.sleep(100);
			pdf = newestPdf(spool, start);
		}
		assertTrue("no PDF written by the printer", pdf != null);
		// cups-pdf writes the file while printing: wait until it stops growing
		long size = -1;
		// The loop ends when two lengths read 500 ms apart are equal.
		while (size != pdf.length()) {
			size = pdf.length();
			Thread.sleep(500);
		}
		InputStream in;
		// pdftotext with "-" writes the extracted text to standard output, which is read below.
		try {
			in = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start().getInputStream();
		} catch (IOException e) {
			return; // 没有pdftotext时只检查PDF已写出
		}
		StringBuffer text = new StringBuffer();
		int c;
		while ((c = in.read()) >= 0) {
			// Casting each byte to a char is enough for the ASCII words checked.
			text.append((char) c);
		}
		assertTrue(text.toString(), text.indexOf("apple") >= 0 && text.indexOf("plum") >= 0);
	}

	/** 管理连接(数据库名为空)：树上列出数据库，用DatabaseDialog新建一个，再删除它 */
	@Test(timeout = 60000)
	public void managerConnectionCreatesAndDropsDatabase() throws Exception {
		HubTestData.createDatabase();
		SysManager.init();
		SqlhubFrame.showFrame();
		Row manager = HubTestData.localConnection();
		// An empty INST makes this a manager connection, so the tree lists databases.
		manager.set("INST", "");
		SqlhubFrame.mainFrame.connect(manager);
		final DatabaseFolder dbs = (DatabaseFolder) select(new String[] { "数据库" });
		int count = dbs.dataTable.getRowCount();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					dbs.addNew();
				} catch (HgException e) {
					throw new RuntimeException(e);
				}
			}
		});
		final DatabaseDialog[] dialog = new DatabaseDialog[1];
		// This loop has no bound of its own, and the test's 60-second timeout ends it.
		while (dialog[0] == null) {
			Thread.sleep(100);
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++) {
				if (ws[i] instanceof DatabaseDialog && ws[i].isShowing()) {
					dialog[0] = (DatabaseDialog) ws[i];
				}
			}
		}
		dialog[0].setValue("name", "NEWDB");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog[0].confirm();
			}
		});
		BasePanel created = select(new String[] { "数据库", "NEWDB" });
		assertEquals("NEWDB", created.toString());
		assertEquals(count + 1, dbs.queryRows().size());
		// revokeRole on the new database's own row drops the database, and the folder count
		// returns to count.
		created.revokeRole(created.queryRows().get(0));
		assertEquals(count, dbs.queryRows().size());
	}

	/** 查看原始数据：视图重新执行其查询；表有未提交的修改时显示表中存储的行 */
	@Test(timeout = 60000)
	public void rawDataOfViewAndOfTableWithPendingEdit() throws Exception {
		HubTestData.createDatabase();
		SysManager.init();
		SqlhubFrame.showFrame();
		SqlhubFrame.mainFrame.connect(HubTestData.localConnection());
		SqlConsolePanel console = (SqlConsolePanel) select(new String[] { "SQL命令" });
		// Rows with QTY > 4 are pear (7) and plum (5), giving "pear;plum;".
		console.connection.execute("create view X1.V1 as select NAME from X1.GOODS where QTY > 4");
		select(new String[] { "XML模式", "X1", "视图", "V1" });
		assertEquals("pear;plum;", rawData());

		// With autocommit off, the cell edit below stays uncommitted.
		console.connection.execute("alter session set autocommit false");
		final BasePanel goods = select(new String[] { "XML模式", "X1", "GOODS" });
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				goods.dataTable.setValueAt("30", 0, 1); // apple 3 -> 30，未提交
			}
		});
		assertEquals(1, console.connection.query("select * from X1.GOODS where QTY = 30").size());
		try {
			// Raw data must show the stored values, so apple still has 3, not 30.
			assertEquals("apple,3;pear,7;plum,5;", rawData());
		} finally {
			// Rolling back in finally keeps GOODS unchanged for the other tests that share it.
			console.connection.execute("rollback");
			console.connection.execute("alter session set autocommit true");
		}
	}

	/** 按主窗口上的"查看原始数据"，返回显示的各行并关闭对话框 */
	private static String rawData() throws Exception {
		HubTestData.click(button(SqlhubFrame.mainFrame, "查看原始数据"));
		com.hg.swing.TableDialog d = null;
		for (int t = 0; t < 100 && d == null; t++) {
			Thread.sleep(100);
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++) {
				if (ws[i] instanceof com.hg.swing.TableDialog && ws[i].isShowing()) {
					d = (com.hg.swing.TableDialog) ws[i];
				}
			}
		}
		assertTrue("no 记录集 dialog", d != null);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.table.getRowCount(); i++) {
			for (int j = 0; j < d.table.getColumnCount(); j++) {
				// Cells are joined with commas and each row ends with a semicolon, e.g.
				// "apple,3;".
				sb.append(d.table.getValueAt(i, j)).append(j + 1 < d.table.getColumnCount() ? "," : ";");
			}
		}
		d.setVisible(false);
		return sb.toString();
	}

	/**
	 * Only showing buttons whose Action NAME equals name are matched, searching depth first.
	 */
	private static AbstractButton button(Container c, String name) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof AbstractButton && cs[i].isShowing() && ((AbstractButton) cs[i]).getAction() != null
					&& name.equals(((AbstractButton) cs[i]).getAction().getValue(Action.NAME))) {
				return (AbstractButton) cs[i];
			}
			AbstractButton b = cs[i] instanceof Container ? button((Container) cs[i], name) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private static File newestPdf(File dir, long after) {
		File found = null;
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Subfolders are searched too; the result is the last qualifying file in listing
			// order.
			File f = files[i].isDirectory() ? newestPdf(files[i], after) : files[i];
			if (f != null && f.getName().endsWith(".pdf") && f.lastModified() > after && f.length() > 0) {
				found = f;
			}
		}
		return found;
	}
}
