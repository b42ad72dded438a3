/*
 * Loads messages.properties from this class's package once, on first use and under the class lock,
 * reading it as UTF-8. Lookups then apply MessageFormat substitution.
 */
package com.hg.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * 提示信息资源(messages.properties，UTF-8)
 * <pre>
 * 信息中的{0}、{1}…按参数顺序替换；不存在的键返回键本身，不抛出异常。
 * </pre>
 */
public class ResourceUtil {

	private static Properties messages;

	private static synchronized Properties messages() {
		if (messages == null) {
			messages = new Properties();
			try {
				InputStream in = ResourceUtil.class.getResourceAsStream("messages.properties");
				messages.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (Exception e) {
				// A load failure is logged and leaves an empty table, so later lookups return
				// their keys and the file is not read again.
				Log.error("读取提示信息资源失败:" + e.getMessage());
			}
		}
		return messages;
	}

	public static String getString(String key) {
		return messages().getProperty(key, key);
	}

	public static String getString(String key, String arg) {
		return getString(key, new String[] { arg });
	}

	public static String getString(String key, String[] args) {
		String text = getString(key);
		try {
			// A malformed pattern makes MessageFormat throw, and the unformatted text is returned
			// instead. MessageFormat also treats single quotes as escapes.
			return MessageFormat.format(text, (Object[]) args);
		} catch (Exception e) {
			return text;
		}
	}
}
