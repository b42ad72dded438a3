/*
 * Drives the designer through its Swing interface as a user would: launch it, type text, draw a
 * table from the component bar, save, reopen, then insert text and undo and redo. Every UI step
 * runs on the event dispatch thread through onEdt, which waits for the step to finish before the
 * assertions read state. findBuilder takes the DocBuilder that is the first content component of
 * an open JFrame, findButton searches the component tree depth-first by tooltip or action name,
 * menu clicks a menu item by its text, and mouse posts synthetic left-button events to the page
 * editor.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * 设计器: 按用户的启动方式打开, 输入文字, 用元件栏画一个表格, 保存, 重新打开, 撤销与重做.
 */
public class DocBuilderTest {
	private DocBuilder builder;

	private void onEdt(Runnable r) throws Exception {
		// invokeAndWait blocks until r finishes, and an exception thrown in r reaches the test as
		// an InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	private static DocBuilder findBuilder() {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof JFrame && ((JFrame) frames[i]).getContentPane().getComponentCount() > 0
					&& ((JFrame) frames[i]).getContentPane().getComponent(0) instanceof DocBuilder) {
				return (DocBuilder) ((JFrame) frames[i]).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	private static AbstractButton findButton(Component c, String tip) {
		if (c instanceof AbstractButton && (tip.equals(((AbstractButton) c).getToolTipText())
				|| ((AbstractButton) c).getAction() != null
				&& tip.equals(((AbstractButton) c).getAction().getValue(javax.swing.Action.NAME)))) {
			return (AbstractButton) c;
		}
		if (c instanceof java.awt.Container) {
			Component[] cs = ((java.awt.Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				AbstractButton b = findButton(cs[i], tip);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private void menu(String text) {
		for (int i = 0; i < builder.menuBar.getMenuCount(); i++) {
			JMenu m = builder.menuBar.getMenu(i);
			// getMenu gives null for entries that are not JMenu, and getItem gives null for
			// separators, so both are skipped.
			for (int j = 0; m != null && j < m.getItemCount(); j++) {
				JMenuItem item = m.getItem(j);
				if (item != null && text.equals(item.getText())) {
					item.doClick();
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private void mouse(PageEditor pe, int id, int x, int y) {
		// Only drag events carry BUTTON1_DOWN_MASK; press and release pass no modifiers and a
		// click count of 1.
		pe.dispatchEvent(new MouseEvent(pe, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED
				? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void designTableSaveReopenUndoRedo() throws Exception {
		final File file = File.createTempFile("designer", ".xdoc");
		file.deleteOnExit();
		onEdt(new Runnable() {
			public void run() {
				DocBuilder.launch(new String[0]);
				builder = findBuilder();
				PageEditor pe = builder.getActiveView();
				pe.insertText("你好XDOC");
				// 元件栏选"表格", 在页面上拖出一个表格
				findButton(builder, "表格").doClick();
				// Pressing, dragging and releasing from (60,120) to (260,200) draws a table 200 by
				// 80 in editor coordinates.
				mouse(pe, MouseEvent.MOUSE_PRESSED, 60, 120);
				mouse(pe, MouseEvent.MOUSE_DRAGGED, 260, 200);
				mouse(pe, MouseEvent.MOUSE_RELEASED, 260, 200);
				// The document URL is pointed at the temporary file so that the save menu writes
				// there.
				pe.getDocument().url = file.getPath();
				menu("保存");
			}
		});
		// This runs after onEdt has returned, so the save has finished.
		assertTrue(file.length() > 0);
		// 属性页打开时就有宽度, 不用先拖分隔条
		assertTrue(builder.inspector.panel.getWidth() > 0);

		onEdt(new Runnable() {
			public void run() {
				try {
					builder.openDocument(file.getPath(), false);
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so openDocument's exception is
					// wrapped.
					throw new RuntimeException(e);
				}
			}
		});
		final PageEditor reopened = builder.getActiveView();
		XDoc doc = reopened.syncDocument();
		assertEquals("你好XDOC", reopened.getText());
		assertEquals(1, doc.shapeList.size());
		assertTrue(doc.shapeList.get(0) instanceof Table);

		// 新分段只在编辑器里, 撤销记录也要有它; 一秒内的第二次修改在计时到后才记录
		onEdt(new Runnable() {
			public void run() {
				reopened.insertText("!\n");
			}
		});
		// Waiting 1500 ms keeps the two inserts out of one undo step, so the first undo removes
		// only "?" and the second removes "!\n".
		Thread.sleep(1500);
		onEdt(new Runnable() {
			public void run() {
				reopened.insertText("?");
			}
		});
		assertEquals("!\n?你好XDOC", reopened.getText());
		onEdt(new Runnable() {
			public void run() {
				findButton(builder, "撤销").doClick();
			}
		});
		assertEquals("!\n你好XDOC", builder.getActiveView().getText());
		onEdt(new Runnable() {
			public void run() {
				findButton(builder, "撤销").doClick();
			}
		});
		assertEquals("你好XDOC", builder.getActiveView().getText());
		onEdt(new Runnable() {
			public void run() {
				findButton(builder, "重做").doClick();
			}
		});
		// Redo restores only the most recently undone step.
		assertEquals("!\n你好XDOC", builder.getActiveView().getText());
	}
}
