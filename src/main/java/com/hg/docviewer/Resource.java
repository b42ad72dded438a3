package com.hg.docviewer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * 查看器自带的资源: 消息文件 zh_CN 和同目录下的 gif 图标.
 * 查看器会被复制到导出的 jar 中, 所以资源都相对本类所在的包查找.
 */
public class Resource {
	private static Properties messages;
	private static HashMap icons = new HashMap();

	/**
	 * 没有的键返回键本身, 因为有的键 (如 "JPD Explorer") 就是显示文字.
	 */
	public static String getString(String key) {
		if (messages == null) {
			Properties p = new Properties();
			try {
				InputStream in = Resource.class.getResourceAsStream("zh_CN");
				if (in != null) {
					p.load(new InputStreamReader(in, "UTF-8"));
					in.close();
				}
			} catch (Exception e) {
			}
			messages = p;
		}
		return messages.getProperty(key, key);
	}

	/**
	 * 文字中的 {0}, {1} ... 依次换成 args 中的值.
	 */
	public static String getString(String key, String[] args) {
		return MessageFormat.format(getString(key).replace("'", "''"), (Object[]) args);
	}

	/**
	 * 图标缺失时返回一个 16x16 的空白图标.
	 */
	public static Icon getIcon(String name) {
		Icon icon = (Icon) icons.get(name);
		if (icon == null) {
			URL u = Resource.class.getResource(name + ".gif");
			if (u != null) {
				icon = new ImageIcon(u);
			} else {
				icon = new ImageIcon(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB));
			}
			icons.put(name, icon);
		}
		return icon;
	}
}
