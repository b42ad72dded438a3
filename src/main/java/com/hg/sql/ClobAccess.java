/*
 * Keeps a character large object as one UTF-8 file that is decoded in full into a String for every
 * read and re-encoded in full on every write. Positions count Java chars of the decoded text. They
 * are 1-based in the public read and append, and 0-based in writeText, writeAt and readRange. A
 * missing file reads as empty. Overwrite, truncation and range reads all use substring on the
 * whole text.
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
 * 字符大对象。文本以UTF-8保存在LOB目录下以标识命名的文件中；位置按字符计算，从1开始。
 */
public class ClobAccess extends LobStore {

	public ClobAccess(String id) {
		super(id);
	}

	private static String readFile(File file) throws HgException {
		if (!file.exists()) return "";
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				// Decoding waits until all bytes are gathered, so a multi-byte character split
				// across two buffer reads stays whole.
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new HgException("读取大对象" + file.getName() + "失败", e);
		}
	}

	private void writeFile(String text) throws HgException {
		try {
			FileOutputStream out = new FileOutputStream(dir);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new HgException("写入大对象" + name + "失败", e);
		}
	}

	/**
	 * 从startAddr(从0开始，-1表示末尾)开始写入文本，覆盖已有内容
	 */
	private void writeText(String text, long startAddr) throws HgException {
		String old = readFile(dir);
		// A negative offset or one past the end appends: with text ABC, offset 5 writes at index
		// 3.
		int start = (startAddr < 0 || startAddr > old.length()) ? old.length() : (int) startAddr;
		StringBuffer buf = new StringBuffer(old.substring(0, start)).append(text);
		// The tail after the overwritten span is kept only while the new text is shorter than what
		// follows start: ABCDE, start 1, text XY gives AXYDE.
		if (start + text.length() < old.length()) buf.append(old.substring(start + text.length()));
		writeFile(buf.toString());
	}

	/**
	 * 以给定的文本替换全部内容
	 */
	public void write(String value) throws HgException {
		writeFile(value);
	}

	/**
	 * 在offset(从1开始，小于1表示末尾)位置写入文本
	 */
	public void append(String value, long offset) throws HgException {
		writeText(value, offset < 1 ? -1 : offset - 1);
	}

	/**
	 * 读取从start(从1开始)起len个字符，len小于0时读到末尾
	 */
	public String read(long start, long len) throws HgException {
		long from = start < 1 ? 0 : start - 1;
		// start 2 with len 3 reads chars 1 to 3, counted from 0; a negative len reads to the end.
		return readRange(from, len < 0 ? Long.MAX_VALUE : from + len);
	}

	public long length() throws HgException {
		return size();
	}

	public void writeAt(String filename, long startAddr) throws HgException {
		// The named file is read as UTF-8 text and written at a 0-based char offset.
		writeText(readFile(new File(filename)), startAddr);
	}

	public String readRange(long startAddr, long endAddr) throws HgException {
		String text = readFile(dir);
		// Both ends are clamped to the text, and an empty string is returned when end is not past
		// start.
		int start = (int) Math.min(Math.max(startAddr, 0), text.length());
		int end = (int) Math.min(endAddr, text.length());
		return end > start ? text.substring(start, end) : "";
	}

	/**
	 * 截断为startAddr个字符，小于0时清空
	 */
	public void truncate(long startAddr) throws HgException {
		String text = readFile(dir);
		// Clamps to the range 0 to length, so a larger size changes nothing and a negative one
		// empties the text.
		writeFile(text.substring(0, (int) Math.max(0, Math.min(startAddr, text.length()))));
	}

	public int size() throws HgException {
		// Counts chars, so the whole file is read and decoded; for non-ASCII text this differs
		// from the file's byte length.
		return readFile(dir).length();
	}
}
