/*
 * Loads doc.properties from this class's package on the classpath as UTF-8 and copies each key
 * into SysManager only where that key has no value yet. A missing resource is ignored silently; a
 * read failure is logged and nothing is copied.
 */
package com.hg.doc;

import com.hg.util.Log;
import com.hg.util.SysManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;

/**
 * 文档服务设置(doc.*)的缺省值：读入类路径中的doc.properties，
 * 系统属性(sys.properties)中已有的设置不被覆盖
 */
public class ConfigLoader {
	public static void load() {
		Properties p = new Properties();
		try {
			InputStream in = ConfigLoader.class.getResourceAsStream("doc.properties");
			if (in == null) {
				return;
			}
			p.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (Exception e) {
			Log.error("读取doc.properties失败:" + e.getMessage());
			return;
		}
		Iterator it = p.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (SysManager.getProperty(key, null) == null) {
				SysManager.setProperty(key, p.getProperty(key));
			}
		}
	}
}
