/*
 * Buffers written bytes in memory and, on flush or close, appends them to the HgBlob at offset
 * length(), then empties the buffer.
 */
package com.hg.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 Blob对象的输出流, 写入的数据在flush或close时追加到Blob末尾.
*/
class BlobOutputStream extends OutputStream {

	private HgBlob blob;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public BlobOutputStream(HgBlob blob) {
		this.blob = blob;
	}

	public void write(int b) throws IOException {
		buffer.write(b);
	}

	public void flush() throws IOException {
		if (buffer.size() > 0) {
			try {
				// The buffer is reset only after setBytes succeeds, so if it fails the bytes stay
				// buffered for the next flush.
				blob.setBytes(blob.length(), buffer.toByteArray());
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
