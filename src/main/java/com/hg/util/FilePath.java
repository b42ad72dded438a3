package com.hg.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件路径：本地文件、URL或类资源(class://类名/资源名)
 */
public class FilePath {

	private String path;
	/**
	 * 本地文件路径，非本地文件时为null
	 */
	public String localPath;

	public FilePath(String path) {
		this.path = path;
		// A file: URL that converts to a File also counts as local. Otherwise localPath stays null
		// and the URL is used directly.
		if (isValid(path)) {
			localPath = path;
		} else if (path.startsWith("file:")) {
			try {
				localPath = new File(new URL(path).toURI()).getPath();
			} catch (Exception e) {
				// 无法转为本地路径时按URL访问
			}
		}
	}

	/**
	 * @param context 调用上下文(如会话)，路径已由调用者确定，不参与解析
	 */
	public FilePath(Object context, String path) {
		this(path);
	}

	public boolean isLocalFile() {
		return localPath != null;
	}

	public InputStream openInputStream() throws HgException, FileNotFoundException {
		if (localPath != null) {
			return new FileInputStream(localPath);
		}
		InputStream in;
		try {
			if (path.startsWith("class://")) {
				String s = path.substring(8);
				in = Class.forName(s.substring(0, s.indexOf('/'))).getResourceAsStream(s.substring(s.indexOf('/') + 1));
			} else {
				in = new URL(path).openStream();
			}
		} catch (Exception e) {
			throw new HgException("打开" + path + "失败", e);
		}
		// getResourceAsStream returns null for a missing resource, and that becomes
		// FileNotFoundException.
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		return in;
	}

	public OutputStream openOutputStream() throws HgException {
		try {
			if (localPath != null) {
				return new FileOutputStream(localPath);
			}
			URLConnection conn = new URL(path).openConnection();
			conn.setDoOutput(true);
			return conn.getOutputStream();
		} catch (Exception e) {
			throw new HgException("写入" + path + "失败", e);
		}
	}

	public byte[] readBytes() throws HgException, FileNotFoundException {
		InputStream in = openInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtil.copyStream(in, out);
		return out.toByteArray();
	}

	public InputStream openStream() throws HgException, FileNotFoundException {
		return openInputStream();
	}

	public InputStream openInput() throws HgException, FileNotFoundException {
		return openInputStream();
	}

	public OutputStream openOutput() throws HgException {
		return openOutputStream();
	}

	public OutputStream open() throws HgException {
		return openOutputStream();
	}

	public OutputStream getOutputStream() throws HgException {
		return openOutputStream();
	}

	/**
	 * 统一为'/'分隔并以'/'结尾的目录路径，空串不变
	 */
	public static String normalize(String path) {
		path = path.replace('\\', '/');
		// For example, C:\data becomes C:/data/.
		if (path.length() > 0 && !path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	public static String normalizeDir(String path) {
		return normalize(path);
	}

	public static String toDirPath(String path) {
		return normalize(path);
	}

	/**
	 * 是否可直接按本地文件访问的路径(不带协议头，盘符除外)
	 */
	public static boolean isValid(String path) {
		int i = path.indexOf(':');
		return i < 0 || i == 1;
	}

	public static boolean isLocalPath(String path) {
		return isValid(path);
	}

	/**
	 * 相对路径转为主目录下的绝对路径
	 */
	public static String resolve(String path) {
		return SysManager.getRealPath(path);
	}
}
