/*
 * Holder for one server directory or file: display name, full path and whether it is a file.
 */
package com.hg.doc.client.tree;

/**
 * 服务器上的一个目录或文件
 */
public class FileInfo {
	public String name;
	// 服务器路径，以"/"开头
	public String path;
	public boolean isFile;

	public FileInfo(String name, String path, boolean isFile) {
		this.name = name;
		this.path = path;
		this.isFile = isFile;
	}

	public String toString() {
		return name;
	}
}
