/*
 * File-based schema of type "EXCEL" whose datasets are files in the given directory.
 */
package com.hg.appdb;

/**
 * Excel文件型模式，数据集为该目录下的Excel文件
 */
public class ExcelDatabase extends FileDbSource {

	public ExcelDatabase(String name, String path, AppDatabase db) {
		super(name, path, db);
		this.type = "EXCEL";
	}

}
