/*
 * Runs one of three applet classes inside a JFrame, with this object acting as both the applet's
 * stub and its context in place of a browser. main picks the applet from the first argument, fills
 * the params map that getParameter reads, and attaches the stub before init. It then puts the
 * applet in a frame, shows the frame and calls start. Links and status text are only printed to
 * the console. Streams set through setStream are kept in a map for later reads by key.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFrame;

import com.hg.docviewer.JpdApplet;
import com.hg.xdoc.XDocApplet;
import com.hg.xdoc.XDocViewApplet;

/**
 * 在 JFrame 中运行 JpdApplet(jpd)、XDocViewApplet(view) 或 XDocApplet(edit), 代替浏览器提供参数
 * (AppletStub) 与页面环境 (AppletContext).
 * 用法: java -cp target/classes:examples AppletHost jpd sample.jpd [doc|slide|img]
 *      java -cp target/classes:examples AppletHost view|edit sample.xdoc
 */
public class AppletHost implements AppletStub, AppletContext {
	/**
	 * Parameter name to string value, filled once in main and read through getParameter.
	 */
	private HashMap params = new HashMap();
	private JApplet applet;

	/**
	 * Needs at least two arguments, the mode and a file path; args[0] and args[1] are read without
	 * checks.
	 */
	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost();
		if (args[0].equals("jpd")) {
			host.applet = new JpdApplet();
			// The jpd applet gets a file URL string, so "sample.jpd" becomes something like
			// "file:/current/dir/sample.jpd".
			host.params.put("url", new File(args[1]).toURI().toURL().toString());
			// viewType is the optional third argument and defaults to "doc".
			host.params.put("viewType", args.length > 2 ? args[2] : "doc");
		} else {
			// Only "edit" selects the editor, so any other mode word, such as "view", opens the
			// viewer.
			host.applet = args[0].equals("edit") ? (JApplet) new XDocApplet() : new XDocViewApplet();
			// The xdoc applets get the plain file path, not a URL.
			host.params.put("url", new File(args[1]).getPath());
		}
		host.params.put("lookAndFeel", "cross");
		// The stub must be set before init, because Applet.getParameter delegates to the stub.
		host.applet.setStub(host);
		host.applet.init();
		JFrame f = new JFrame(host.applet.getClass().getName());
		f.getContentPane().add(host.applet);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setSize(900, 700);
		f.setVisible(true);
		host.applet.start();
	}

	public boolean isActive() { return true; }
	/**
	 * The document base equals the code base: the current working directory as a file URL, or null
	 * if that conversion fails.
	 */
	public URL getDocumentBase() { return getCodeBase(); }
	public URL getCodeBase() {
		try { return new File(".").toURI().toURL(); } catch (Exception e) { return null; }
	}
	public String getParameter(String name) { return (String) params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }

	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return java.awt.Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * The name is ignored, since this host only ever holds its one applet.
	 */
	public Applet getApplet(String name) { return applet; }
	public Enumeration getApplets() { Vector v = new Vector(); v.add(applet); return v.elements(); }
	// 浏览器打开链接的位置: 这里只在控制台报告 (javascript: 地址没有脚本环境)
	public void showDocument(URL url) { System.out.println("showDocument: " + url); }
	public void showDocument(URL url, String target) { showDocument(url); }
	public void showStatus(String status) { System.out.println(status); }
	/**
	 * A second put with the same key replaces the earlier stream.
	 */
	private HashMap streams = new HashMap();
	public void setStream(String key, InputStream stream) { streams.put(key, stream); }
	public InputStream getStream(String key) { return (InputStream) streams.get(key); }
	public Iterator getStreamKeys() { return streams.keySet().iterator(); }
}
