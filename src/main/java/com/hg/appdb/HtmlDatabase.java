/*
 * File-based schema of type "HTML" whose datasets are files in the given directory and are marked
 * read-only.
 */
package com.hg.appdb;

/**
 * HTML文件型模式，数据集为该目录下的HTML文件
 */
public class HtmlDatabase extends FileDbSource {

	public HtmlDatabase(String name, String path, AppDatabase db) {
		super(name, path, db);
		this.type = "HTML";
		this.readOnly = true; // HTML数据集只能读取
	}

}
