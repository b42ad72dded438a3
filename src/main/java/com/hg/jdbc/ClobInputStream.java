/*
 * Streams an HgClob as bytes: it reads up to 4096 characters per getSubString call, encodes each
 * block with the platform default charset, and ends at a null or empty block.
 */
package com.hg.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 Clob对象的输入流, 按块从服务器读取字符, 以缺省字符集编码为字节.
*/
class ClobInputStream extends InputStream {

	private static final int BLOCK_SIZE = 4096;

	private HgClob clob;
	// 下一块在Clob中的位置(从0开始)
	private long position = 0;
	private byte[] buffer = new byte[0];
	private int offset = 0;

	public ClobInputStream(HgClob clob) {
		this.clob = clob;
	}

	public int read() throws IOException {
		if (offset >= buffer.length) {
			String s;
			try {
				s = clob.getSubString(position, BLOCK_SIZE);
			} catch (SQLException e) {
				throw new IOException(e.getMessage());
			}
			if (s == null || s.length() == 0) {
				return -1;
			}
			// position counts characters, not bytes, since a multi-byte character gives more bytes
			// than characters.
			position += s.length();
			buffer = s.getBytes();
			offset = 0;
		}
		return buffer[offset ++] & 0xff;
	}
}
