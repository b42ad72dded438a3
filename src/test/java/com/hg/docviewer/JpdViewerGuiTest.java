/*
 * Drives the viewer windows with a real display. sampleFile writes JpdFormatTest's two-page
 * package to a temporary file. JpdFrame opens it on the event thread, then the test pages through
 * it, zooms, and jumps through the outline tree and the thumbnails. It also checks printing and
 * the slide view. A file that is not a zip must produce an error dialog that names it. JpdApplet
 * shows the same file in a plain frame. Whichever window a test opens goes in window and is
 * disposed after that test.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * 查看器的界面 (需要显示, 例如 Xvfb): JpdFrame 打开写出的 .jpd 并翻页, 缩放, 目录和缩略图跳转;
 * 非 jpd 文件被报告; JpdApplet 在宿主中显示同一文档.
 */
public class JpdViewerGuiTest {
	/**
	 * Disposed in close() after each test so windows do not pile up between tests.
	 */
	private Window window;

	@After
	public void close() {
		if (window != null) window.dispose();
	}

	static File sampleFile() throws Exception {
		// The temporary file is removed when the JVM exits.
		File f = File.createTempFile("sample", ".jpd");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(JpdFormatTest.writeSample());
		out.close();
		return f;
	}

	/**
	 * Searches depth first in component order, so the toolbar's button indexes used below follow
	 * that order.
	 */
	static void collect(Container c, Class type, ArrayList found) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (type.isInstance(child)) found.add(child);
			if (child instanceof Container) collect((Container) child, type, found);
		}
	}

	static void onEdt(Runnable r) throws Exception {
		// invokeAndWait blocks until the block has run and wraps anything it throws, so a failed
		// assertion on the event thread still fails the test.
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	public void frameOpensPagesZoomsAndFollowsOutline() throws Exception {
		final JpdFrame f = new JpdFrame();
		window = f;
		final String path = sampleFile().getPath();
		// 全在事件线程上: 窗口的大小和布局不与主线程竞争
		onEdt(new Runnable() {
			public void run() {
				f.setBounds(0, 0, 900, 700);
				f.setVisible(true);
				f.viewer.open(path);
			}
		});
		// Runnable.run cannot throw the checked print exception, so it is stored here and rethrown
		// after the last block.
		final Exception[] failure = new Exception[1];
		onEdt(new Runnable() {
			public void run() {
				DocumentPanel panel = (DocumentPanel) f.viewer.getView();
				assertEquals("标题", f.getTitle());
				assertEquals(2, f.viewer.getPageCount());
				ArrayList buttons = new ArrayList();
				collect(panel.getToolBar(), JButton.class, buttons);
				// 0 幻灯片, 1-3 缩放方式, 4 首页, 5 上页, 6 下页, 7 末页
				((JButton) buttons.get(6)).doClick();
				assertEquals("2", panel.pageView.pageField.getText());
				((JButton) buttons.get(5)).doClick();
				assertEquals("1", panel.pageView.pageField.getText());
				((JButton) buttons.get(7)).doClick();
				assertEquals("2", panel.pageView.pageField.getText());
				((JButton) buttons.get(4)).doClick();
				assertEquals("1", panel.pageView.pageField.getText());
				((JButton) buttons.get(2)).doClick();
				// Button 2 picks a fit zoom. zoomIn adds 10 to its percentage, so a fit of 0.8
				// gives 80+10=90.
				double fit = panel.pageView.zoom;
				panel.zoomIn();
				assertEquals((int) (fit * 100) + 10, panel.getZoom());

				ArrayList trees = new ArrayList();
				collect(f.getContentPane(), JTree.class, trees);
				JTree tree = (JTree) trees.get(0);
				assertEquals("标题", tree.getModel().getRoot().toString());
				// The rows are root, 章1, 节1, 章2 and 节2, so row 3 selects chapter 2 on page 2.
				assertEquals(5, tree.getRowCount());
				// 第二章在第2页
				tree.setSelectionRow(3);
				assertEquals("章2", tree.getSelectionPath().getLastPathComponent().toString());
				// Validating here lets the scroll from the tree selection settle before the next
				// block reads the viewport.
				f.getContentPane().validate();
			}
		});
		onEdt(new Runnable() {
			public void run() {
				DocumentPanel panel = (DocumentPanel) f.viewer.getView();
				assertTrue(panel.pageView.scrollPane.getViewport().getViewPosition().y > 0);
				// 缩略图: 点第一页回到开头
				ArrayList views = new ArrayList();
				collect(f.getContentPane(), PageView2.class, views);
				// There are two PageView2 views, the main one and the thumbnails; the one that is
				// not panel.pageView holds the thumbnails.
				PageView2 thumbs = views.get(0) == panel.pageView ? (PageView2) views.get(1) : (PageView2) views.get(0);
				Point p = thumbs.cellToPoint(new int[] { 0, 5, 5 });
				thumbs.dispatchEvent(new MouseEvent(thumbs, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				assertTrue(panel.pageView.scrollPane.getViewport().getViewPosition().y < 50);

				BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
				try {
					// Page indexes start at 0: with two pages, index 1 exists and index 2 does
					// not.
					assertEquals(Printable.PAGE_EXISTS, f.viewer.document.print(img.getGraphics(), new PageFormat(), 1));
					assertEquals(Printable.NO_SUCH_PAGE, f.viewer.document.print(img.getGraphics(), new PageFormat(), 2));
				} catch (Exception e) {
					failure[0] = e;
				}

				// 幻灯片视图: 翻过最后一页停在最后一页并显示其页码
				f.viewer.changeType();
				f.validate();
				ViewerPanel slides = (ViewerPanel) f.viewer.getView();
				// Turning off the animation makes page changes take effect within the goToPage
				// calls.
				slides.pageView.setAnimationEnabled(false);
				slides.pageView.goToPage(0);
				// Index 99 lies past the end, so the view stays on the last page, index 1, shown
				// as "2".
				slides.pageView.goToPage(99);
				assertEquals(1, slides.pageView.pageIndex);
				assertEquals("2", slides.pageView.pageField.getText());
			}
		});
		if (failure[0] != null) throw failure[0];
	}

	@Test
	public void fileThatIsNotJpdIsReported() throws Exception {
		final JpdFrame f = new JpdFrame();
		window = f;
		f.setVisible(true);
		final File bad = File.createTempFile("bad", ".jpd");
		bad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(bad);
		out.write("no zip".getBytes());
		out.close();
		// open runs on another thread so the test thread can keep polling for the error dialog.
		Thread t = new Thread() {
			public void run() {
				f.viewer.open(bad.getPath());
			}
		};
		t.start();
		JDialog dialog = null;
		// Polls every 100 ms, up to 100 times (about 10 s), for a visible dialog.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			Window[] all = Window.getWindows();
			for (int k = 0; k < all.length; k++) {
				if (all[k] instanceof JDialog && all[k].isVisible()) dialog = (JDialog) all[k];
			}
		}
		assertNotNull("error dialog", dialog);
		ArrayList panes = new ArrayList();
		collect(dialog.getContentPane(), JOptionPane.class, panes);
		String message = String.valueOf(((JOptionPane) panes.get(0)).getMessage());
		assertTrue(message, message.indexOf(bad.getPath()) >= 0);
		dialog.dispose();
		// Waits up to 5 s for the opening thread to finish after the dialog is closed.
		t.join(5000);
	}

	@Test
	public void appletShowsDocumentInHost() throws Exception {
		final String url = sampleFile().toURI().toURL().toString();
		final JpdApplet applet = new JpdApplet();
		// The stub supplies the url and viewType parameters and returns null for any other name.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) {
				return name.equals("url") ? url : name.equals("viewType") ? "slide" : null;
			}
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// init is called by hand because a plain frame is the host.
		applet.init();
		JFrame host = new JFrame();
		window = host;
		host.getContentPane().add(applet);
		host.setSize(800, 600);
		host.setVisible(true);
		onEdt(new Runnable() {
			public void run() {
				assertEquals(2, applet.viewer.getPageCount());
				ViewerPanel slides = (ViewerPanel) applet.viewer.getView();
				slides.pageView.setAnimationEnabled(false);
				slides.pageView.nextPage();
				assertEquals(1, slides.pageView.pageIndex);
				// Checks that the pixel at the top middle of the page image is not 0.
				assertTrue(slides.pageView.pageImage.getRGB(slides.pageView.pageImage.getWidth() / 2, 5) != 0);
			}
		});
	}
}
