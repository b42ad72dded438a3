/*
 * Frames strings on data streams with a length prefix. write sends the UTF-8 byte count as a
 * four-byte int and then the bytes, and read mirrors this, so both ends must use this pair.
 * readUTF and writeUTF are aliases and do not use DataOutputStream's modified UTF-8.
 */
package com.hg.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 套接字文本收发：int字节数 + UTF-8字节(不受writeUTF的64K限制)，客户端与服务器相同
 */
public class DataIO {

	public static String read(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new String(data, "UTF-8");
	}

	public static void write(String text, DataOutputStream out) throws HgException {
		try {
			byte[] data = text.getBytes("UTF-8");
			out.writeInt(data.length);
			out.write(data);
		} catch (IOException e) {
			throw new HgException("发送数据失败", e);
		}
	}

	public static String readUTF(DataInputStream in) throws IOException {
		return read(in);
	}

	public static void writeUTF(String text, DataOutputStream out) throws HgException {
		write(text, out);
	}
}
