package com.hg.util;

/**
 * 字符串处理公共方法，即Base64Codec
 */
public class Utility extends Base64Codec {
}
