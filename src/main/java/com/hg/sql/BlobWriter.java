/*
 * Keeps a binary large object as one whole file and edits it by read-modify-write. Each positional
 * write reads the full file into memory, builds a new byte array and writes the result back in
 * full. Bytes cross the SQL boundary as comma-separated signed decimal text: parse turns text into
 * bytes and readRange turns bytes into text. Public positions are 1-based and are turned into
 * 0-based offsets before they reach writeBytes and readRange. A missing file reads as empty.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 二进制大对象。数据保存在LOB目录下以标识命名的文件中。
 * 在SQL中二进制数据表示为以逗号分隔的字节值，例如"12,-3,45"；位置从1开始。
 */
public class BlobWriter extends LobStore {

	public BlobWriter(String lobId) {
		super(lobId);
	}

	private static byte[] readFile(File file) throws HgException {
		// A missing file gives zero bytes, so reads and edits work before anything is stored.
		if (!file.exists()) return new byte[0];
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new HgException("读取大对象" + file.getName() + "失败", e);
		}
	}

	private void writeFile(byte[] data) throws HgException {
		try {
			// Opening without append mode truncates the file, so data replaces the whole content.
			FileOutputStream out = new FileOutputStream(dir);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new HgException("写入大对象" + name + "失败", e);
		}
	}

	private static byte[] parse(String value) {
		// Blank text means zero bytes rather than a single empty item.
		if (value.trim().length() == 0) return new byte[0];
		// Each trimmed item must be a value from -128 to 127. An out-of-range item, a non-numeric
		// item, or an empty one such as in "1,,2" throws NumberFormatException.
		String[] items = value.split(",");
		byte[] data = new byte[items.length];
		for (int i = 0; i < items.length; i++) data[i] = Byte.parseByte(items[i].trim());
		return data;
	}

	/**
	 * 从startAddr(从0开始，-1表示末尾)开始写入数据，覆盖已有内容
	 */
	private void writeBytes(byte[] bytes, long startAddr) throws HgException {
		byte[] old = readFile(dir);
		// A negative offset or one past the end means append: with 5 bytes stored, start 7 and
		// start -1 both write at index 5, so no gap is ever opened.
		int start = (startAddr < 0 || startAddr > old.length) ? old.length : (int) startAddr;
		// The array grows only when the new bytes run past the end: 5 old bytes, start 3 and 4 new
		// bytes give length 7, with indices 3 to 6 replaced.
		byte[] data = new byte[Math.max(old.length, start + bytes.length)];
		System.arraycopy(old, 0, data, 0, old.length);
		System.arraycopy(bytes, 0, data, start, bytes.length);
		writeFile(data);
	}

	/**
	 * 以给定的值替换全部内容
	 */
	public void write(String value) throws HgException {
		writeFile(parse(value));
	}

	/**
	 * 在offset(从1开始，小于1表示末尾)位置写入值
	 */
	public void append(String value, long offset) throws HgException {
		// Offset 1 maps to index 0, and an offset of 0 or below appends.
		writeBytes(parse(value), offset < 1 ? -1 : offset - 1);
	}

	/**
	 * 读取从start(从1开始)起len个字节，len小于0时读到末尾
	 */
	public String read(long start, long len) throws HgException {
		long from = start < 1 ? 0 : start - 1;
		// The length is turned into an exclusive end index, and a negative length reads to the
		// end. start 3 with len 2 reads indices 2 and 3.
		return readRange(from, len < 0 ? Long.MAX_VALUE : from + len);
	}

	public long length() throws HgException {
		return size();
	}

	/**
	 * 将文件内容装入大对象
	 */
	public void load(String file) throws HgException {
		// Calls LobStore's write rather than the write in this class, which would parse the file
		// name as byte values.
		super.write(file);
	}

	public void writeAt(String filename, long startAddr) throws HgException {
		// The named file's bytes go in at a 0-based offset; unlike append, the offset is not
		// shifted from 1-based.
		writeBytes(readFile(new File(filename)), startAddr);
	}

	public String readRange(long startAddr, long endAddr) throws HgException {
		byte[] data = readFile(dir);
		// The end is clipped to the data length and a start below zero is raised to zero. A start
		// at or past the end yields an empty string.
		int end = (int) Math.min(endAddr, data.length);
		StringBuffer buf = new StringBuffer();
		for (int i = (int) Math.max(startAddr, 0); i < end; i++) {
			if (buf.length() > 0) buf.append(",");
			buf.append(data[i]);
		}
		return buf.toString();
	}

	/**
	 * 截断为startAddr个字节，小于0时清空
	 */
	public void truncate(long startAddr) throws HgException {
		byte[] data = readFile(dir);
		// Clamps to the range 0 to length: asking for a larger size leaves the data as it is, and
		// a negative size empties it.
		int len = (int) Math.max(0, Math.min(startAddr, data.length));
		byte[] res = new byte[len];
		System.arraycopy(data, 0, res, 0, len);
		writeFile(res);
	}

	public int size() throws HgException {
		// Takes the file length in bytes without reading the content.
		return dir.exists() ? (int) dir.length() : 0;
	}
}
