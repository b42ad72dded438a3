/*
 * Streams an HgBlob's bytes by fetching blocks of up to 4096 bytes with getBytes, starting at
 * position 0; an empty block ends the stream.
 */
package com.hg.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 Blob对象的输入流, 按块从服务器读取数据.
*/
class BlobInputStream extends InputStream {

	private static final int BLOCK_SIZE = 4096;

	private HgBlob blob;
	// 下一块在Blob中的位置(从0开始)
	private long position = 0;
	private byte[] buffer = new byte[0];
	private int offset = 0;

	public BlobInputStream(HgBlob blob) {
		this.blob = blob;
	}

	public int read() throws IOException {
		if (offset >= buffer.length) {
			try {
				buffer = blob.getBytes(position, BLOCK_SIZE);
			} catch (SQLException e) {
				throw new IOException(e.getMessage());
			}
			offset = 0;
			position += buffer.length;
			if (buffer.length == 0) {
				return -1;
			}
		}
		// Masking with 0xff returns 0 to 255, so a byte of -1 is not taken for end of stream.
		return buffer[offset ++] & 0xff;
	}
}
