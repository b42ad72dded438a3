package com.hg.docviewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * 流的拷贝与文本编码.
 */
public class StreamUtil {
	private static final int BUFFER_SIZE = 4096;

	/**
	 * 拷贝输入流到输出流中, 两个流都不关闭 (拷贝 zip 条目时输出流还要继续用).
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		int count = in.read(buf);
		while (count >= 0) {
			out.write(buf, 0, count);
			count = in.read(buf);
		}
		out.flush();
	}

	/**
	 * 字节转为可放入文本的 Base64 字符串.
	 */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
