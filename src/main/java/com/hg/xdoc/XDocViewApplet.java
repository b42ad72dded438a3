/*
 * Embeds the document viewer in an applet, applying the lookAndFeel parameter, starting SysManager
 * and opening the optional url parameter in the given format, xdoc by default.
 */
package com.hg.xdoc;

import com.hg.doc.Config;
import com.hg.swing.Resource;
import com.hg.swing.PopupUtil;
import com.hg.swing.ErrorHandler;
import com.hg.util.SysManager;

import javax.swing.JApplet;

/**
 * XDOC浏览器参数：
 * url：报表描述或报表数据地址
 * format：格式
 * lookandfeel：界面样式
 */
public class XDocViewApplet extends JApplet {
	public XDocViewer viewer;

	public void init() {
		String laf = getParameter("lookAndFeel");
		if (laf == null) {
			laf = "";
		}
		System.setProperty("userLookAndFeel", Config.getSettingOr(
				"lookAndFeel", laf));
		SysManager.init(true);
		PopupUtil.iconImage = Resource.getIcon("xdoc").getImage();
		String format = getParameter("format");
		if (format == null) {
			format = XDocIO.READ_FORMAT_XDOC;
		}
		// Reuses the viewer if init runs again, so a second one is never added.
		if (viewer == null) {
			viewer = new XDocViewer(this);
			getContentPane().add(viewer);
		}
		String url = getParameter("url");
		if (url != null && url.length() > 0) {
			try {
				// A failed read is reported in an error dialog rather than thrown from init.
				viewer.open(XDocIO.read(url, format));
			} catch (Exception e) {
				ErrorHandler.showError(this, e);
			}
		}
	}
}
