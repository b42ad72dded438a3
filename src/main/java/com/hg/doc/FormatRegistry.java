/*
 * Keeps one registry for the whole process that maps a short format name to an instance built by
 * reflection. setFormat creates the instance, derives the name from the simple class name and
 * records the name in formatNames the first time it is seen. A later registration under the same
 * name replaces the instance without adding the name again. The three lookups return the stored
 * object only if it implements the requested interface, and null otherwise.
 */
package com.hg.doc;

import com.hg.util.Log;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.util.HashMap;

/**
 * 扩展格式登记：格式实现类可实现ReadableFormat(读入)、WriteableFormat(写出XML)、
 * PaintableFormat(逐页绘制)中的一个或多个。格式名为类名(不含包名)的小写，
 * 去掉结尾的format，如com.x.PdfaFormat为pdfa。
 */
public class FormatRegistry {
	// 已登记的格式名
	public static String[] formatNames = new String[0];
	// 格式名 -> 格式实现对象
	private static HashMap formats = new HashMap();

	/**
	 * 登记格式实现类
	 * @param cls 格式实现类全路径名称
	 */
	public static synchronized void setFormat(String cls) {
		try {
			Object fmt = Class.forName(cls).newInstance();
			// Example: "com.x.PdfaFormat" gives "pdfaformat" and then "pdfa"; a class named just
			// "Format" keeps "format" because of the length check.
			String name = cls.substring(cls.lastIndexOf('.') + 1).toLowerCase();
			if (name.endsWith("format") && name.length() > 6) {
				name = name.substring(0, name.length() - 6);
			}
			if (!formats.containsKey(name)) {
				// The array is replaced by a grown copy, never changed in place, so a caller
				// holding the old array still sees a complete list.
				String[] names = new String[formatNames.length + 1];
				System.arraycopy(formatNames, 0, names, 0, formatNames.length);
				names[formatNames.length] = name;
				formatNames = names;
			}
			formats.put(name, fmt);
		} catch (Exception e) {
			Log.warn("格式实现类" + cls + "实例化失败:" + e.getMessage());
		}
	}

	public static ReadableFormat getFormat(String name) {
		Object fmt = formats.get(name);
		// Unknown names and objects without this interface both give null.
		return fmt instanceof ReadableFormat ? (ReadableFormat) fmt : null;
	}

	public static WriteableFormat findWriter(String name) {
		Object fmt = formats.get(name);
		return fmt instanceof WriteableFormat ? (WriteableFormat) fmt : null;
	}

	public static PaintableFormat findPainter(String name) {
		Object fmt = formats.get(name);
		return fmt instanceof PaintableFormat ? (PaintableFormat) fmt : null;
	}
}
