/*
 * Splits an implementation string on ';' and trims each part, e.g. "impl ; a;b" gives impl, a and
 * b.
 */
package com.hg.sql;

/**
 * 元数据辅助方法
 */
public class MetaUtil {

	/**
	 * 分解实现描述，格式为“实现;参数...”，以分号分隔，各部分去掉首尾空白；空值得到一个空串
	 */
	public static String[] parseImplement(String implement) {
		if (implement == null || implement.trim().length() == 0)
			return new String[] { "" };
		String[] parts = implement.split(";");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}
}
