/*
 * Starts each dialog's entry point on a worker thread, because both block while their dialog is
 * open. The test then waits for the shared dialog instance to show and drives or reads it on the
 * Swing event thread. The character map test clicks a button and confirms, then joins the worker
 * to collect the returned pick. The data edit test only reads the sample rows, since closing that
 * dialog would end the program.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * 测试主程序: CharMapDialog.main 打开字符表并返回选中的字符; DataEditDialog.main 以示例数据打开数据编辑对话框.
 */
public class DocDialogMainsTest {

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, and fails if the window still is not
	 * showing.
	 */
	private static void waitShowing(java.awt.Window w) throws InterruptedException {
		for (int i = 0; i < 100 && !w.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(w.isShowing());
	}

	@Test
	public void charMapPicksTheClickedCharacter() throws Exception {
		// A one-element array lets the anonymous thread hand back the picked character, since
		// captured locals must be final.
		final String[] picked = new String[1];
		Thread t = new Thread() {
			public void run() {
				// pickChar blocks until the dialog is confirmed, so it cannot run on the test
				// thread that must click it.
				picked[0] = CharMapDialog.pickChar("");
			}
		};
		t.start();
		waitShowing(CharMapDialog.instance);
		// The click and confirm run on the event thread; invokeAndWait returns only after both are
		// done.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JButton a = (JButton) findButton(CharMapDialog.instance, "A");
				a.doClick();
				CharMapDialog.instance.confirm();
			}
		});
		// If the pick has not returned within 5 seconds, picked[0] stays null and the assertion
		// below fails.
		t.join(5000);
		assertEquals("A", picked[0]);
	}

	@Test
	public void dataEditMainOpensWithSampleData() throws Exception {
		// The instance is fetched before main runs, and the test expects main to show this same
		// dialog.
		final DataEditDialog dialog = DataEditDialog.getInstance();
		// main 打开模态对话框, 关闭后退出程序, 所以不关闭它
		new Thread() {
			public void run() {
				DataEditDialog.main(new String[0]);
			}
		}.start();
		waitShowing(dialog);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				com.hg.data.RowSet data = dialog.getData();
				assertEquals(5, data.size());
				assertEquals("类别,数量", data.fieldAt(0).name + "," + data.fieldAt(1).name);
				try {
					// Row 4 holds "E" in the first field and 50 in the second; the empty-string
					// prefix forces string concatenation, giving "E50".
					assertEquals("E50", "" + data.getCellValue(4, 0) + data.getCellValue(4, 1));
				} catch (com.hg.util.HgException e) {
					// Runnable.run cannot throw the checked HgException, so it is wrapped;
					// invokeAndWait then reports it and the test fails.
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Depth-first search over nested containers; returns the first JButton whose text matches, or
	 * null when none does.
	 */
	private static java.awt.Component findButton(java.awt.Container c, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			java.awt.Component k = c.getComponent(i);
			if (k instanceof JButton && text.equals(((JButton) k).getText())) {
				return k;
			}
			if (k instanceof java.awt.Container) {
				java.awt.Component f = findButton((java.awt.Container) k, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
