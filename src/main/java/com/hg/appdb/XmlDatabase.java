/*
 * File-based schema of type "XML" whose datasets are files in the given directory.
 */
package com.hg.appdb;

/**
 * XML文件型模式，数据集为该目录下的XML文件
 */
public class XmlDatabase extends FileDbSource {

	public XmlDatabase(String name, String path, AppDatabase db) {
		super(name, path, db);
		this.type = "XML";
	}

}
