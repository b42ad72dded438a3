package com.hg.util;

/**
 * 字符集设置
 */
public class CharsetConfig {
	/**
	 * 未指定字符集的文本文件使用的缺省字符集
	 */
	public static String defaultCharset = "UTF-8";
}
