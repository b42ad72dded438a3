/*
 * Collects written bytes and, on flush or close, decodes them with the platform default charset
 * and appends the text at offset length() of the HgClob.
 */
package com.hg.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 Clob对象的输出流, 写入的字节以缺省字符集解码, 在flush或close时追加到Clob末尾.
*/
class ClobOutputStream extends OutputStream {

	private HgClob clob;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ClobOutputStream(HgClob clob) {
		this.clob = clob;
	}

	public void write(int b) throws IOException {
		buffer.write(b);
	}

	public void flush() throws IOException {
		if (buffer.size() > 0) {
			try {
				// Each flush decodes only the bytes written since the last one, so a multi-byte
				// character must not be split across flushes.
				clob.setString(clob.length(), buffer.toString());
			} catch (SQLException e) {
				throw new IOException(e.getMessage());
			}
			buffer.reset();
		}
	}

	public void close() throws IOException {
		flush();
	}
}
