/*
 * Embeds the XBuilder editor in an applet: init applies the serverUrl and lookAndFeel parameters,
 * starts SysManager, then loads each comma-separated url with its matching format, and destroy
 * saves the editor's settings.
 */
package com.hg.xdoc;

import com.hg.doc.Config;
import com.hg.swing.Resource;
import com.hg.swing.PopupUtil;
import com.hg.swing.ErrorHandler;
import com.hg.util.SysManager;

import java.awt.BorderLayout;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

/**
 * XDOC浏览器参数：
 * url：报表描述或报表数据地址
 * format：格式
 * serverUrl：服务器地址
 */
public class XDocApplet extends JApplet {
	public XDocBuilder builder;

	static {
		// ImageIO is told to cache in memory rather than in temporary files.
		ImageIO.setUseCache(false);
	}

	public void init() {
		String serverUrl = getParameter("serverUrl");
		if (serverUrl != null && serverUrl.length() > 0) {
			SysManager.setProperty("serverUrl", serverUrl);
		}
		String laf = getParameter("lookAndFeel");
		if (laf == null) {
			laf = "";
		}
		System.setProperty("userLookAndFeel", Config.getSettingOr(
				"lookAndFeel", laf));
		SysManager.init(true);
		PopupUtil.iconImage = Resource.getIcon("xdoc").getImage();
		builder = new XDocBuilder();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(builder, BorderLayout.CENTER);
		String format = getParameter("format");
		String[] formats = new String[0];
		String[] urls = new String[0];
		if (format != null) {
			formats = format.split(",");
		}
		String url = getParameter("url");
		if (url == null || url.length() <= 0) {
			return;
		}
		urls = url.split(",");
		// urls and formats pair by index, and missing formats default to xdoc, so url
		// "a.xdoc,b.rtf" with format "xdoc" reads b.rtf as xdoc too.
		for (int i = 0; i < urls.length; i++) {
			try {
				String tmp = urls[i];
				String fmt;
				if (i < formats.length) {
					fmt = formats[i];
				} else {
					fmt = XDocIO.READ_FORMAT_XDOC;
				}
				// The first document replaces the editor's current one and later ones go through
				// open; a failed read is reported without stopping the rest.
				if (i == 0) {
					builder.setXDoc(XDocIO.read(tmp, fmt));
				} else {
					builder.open(XDocIO.read(tmp, fmt));
				}
			} catch (Exception e) {
				ErrorHandler.showError(this, e);
			}
		}
	}

	public void destroy() {
		builder.saveOption();
	}
}
