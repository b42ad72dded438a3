/*
 * Inherits the Base64Codec helpers and adds an int parse that defaults to zero.
 */
package com.hg.util;

/**
 * 字符串处理公共方法，即Base64Codec
 */
public class StringUtil extends Base64Codec {

	/**
	 * 转为整数，无法转换时为0
	 */
	public static int parseInt(String s) {
		return ValueConverter.toIntOrZero(s);
	}
}
