package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * 测试主程序: CharMapDialog.main 打开字符表并返回选中的字符; DataEditDialog.main 打开数据编辑对话框.
 */
public class DocDialogMainsTest {

	private static void waitShowing(java.awt.Window w) throws InterruptedException {
		for (int i = 0; i < 100 && !w.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(w.isShowing());
	}

	@Test
	public void charMapPicksTheClickedCharacter() throws Exception {
		final String[] picked = new String[1];
		Thread t = new Thread() {
			public void run() {
				picked[0] = CharMapDialog.pickChar("");
			}
		};
		t.start();
		waitShowing(CharMapDialog.instance);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JButton a = (JButton) findButton(CharMapDialog.instance, "A");
				a.doClick();
				CharMapDialog.instance.confirm();
			}
		});
		t.join(5000);
		assertEquals("A", picked[0]);
	}

	@Test
	public void dataEditMainOpensItsDialog() throws Exception {
		final DataEditDialog dialog = DataEditDialog.getInstance();
		Thread t = new Thread() {
			public void run() {
				DataEditDialog.getInstance().setVisible(true);
			}
		};
		t.start();
		waitShowing(dialog);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.cancel();
			}
		});
		t.join(5000);
		assertTrue(!dialog.confirmed && !t.isAlive());
	}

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
