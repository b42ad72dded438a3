/*
 * Checks that the standalone viewer frame and both applets load a document. A temporary .xdoc
 * holding one run of known text is saved first, then each test runs its Swing work on the event
 * thread. It finds components by a recursive search of the component tree and checks for a page
 * count above zero or for the known text. The applets get the file path through a stub that
 * answers parameter lookups from a map holding only "url".
 */
package com.hg.xdoc;

import static org.junit.Assert.assertTrue;

import com.hg.doc.DocLoader2;
import com.hg.doc.DocViewer;
import com.hg.doc.TextParagraph;
import com.hg.doc.TextRun2;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * 查看器窗口打开并显示文档; 查看与设计 applet 按 url 参数载入文档.
 */
public class XDocViewTest {

	private static File sample() throws Exception {
		com.hg.doc.XDoc doc = new com.hg.doc.XDoc();
		TextParagraph p = new TextParagraph(doc);
		TextRun2 run = new TextRun2(doc);
		run.text = "查看器示例";
		p.children.add(run);
		doc.paraList.add(p);
		File f = File.createTempFile("view", ".xdoc");
		// The sample file is removed when the JVM exits, so each call leaves no file behind.
		f.deleteOnExit();
		DocLoader2.saveDocument(doc, f.getPath());
		return f;
	}

	/**
	 * Depth-first search that returns c itself if it matches, else the first match among its
	 * descendants, or null when none is found.
	 */
	private static Component find(Component c, Class type) {
		if (type.isInstance(c)) {
			return c;
		}
		if (c instanceof Container) {
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				Component f = find(cs[i], type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	@Test
	public void viewFrameOpensADocument() throws Exception {
		final String path = sample().getPath();
		// invokeAndWait blocks until the check finishes, so an AssertionError thrown inside still
		// fails this test.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				XDocViewFrame.main(new String[0]);
				Frame[] frames = Frame.getFrames();
				for (int i = 0; i < frames.length; i++) {
					XDocViewer v = (XDocViewer) find(frames[i], XDocViewer.class);
					// Uses the first frame that is showing and contains a viewer.
					if (v != null && frames[i].isShowing()) {
						v.open(path);
						assertTrue(((DocViewer) find(v, DocViewer.class)).getPageCount() > 0);
						frames[i].dispose();
						return;
					}
				}
				throw new AssertionError("no viewer frame");
			}
		});
	}

	@Test
	public void appletsLoadTheirUrl() throws Exception {
		final String path = sample().getPath();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				XDocViewApplet view = new XDocViewApplet();
				init(view, path);
				assertTrue(((DocViewer) find(view.viewer, DocViewer.class)).getPageCount() > 0);
				XDocApplet edit = new XDocApplet();
				init(edit, path);
				assertTrue(edit.builder.getXDoc().toXml().indexOf("查看器示例") > 0);
			}
		});
	}

	private static void init(JApplet applet, String url) {
		final HashMap params = new HashMap();
		params.put("url", url);
		// Only getParameter returns data; the other stub methods return null or do nothing.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return (String) params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// Calling init directly stands in for a browser starting the applet.
		applet.init();
	}
}
