/*
 * An abstract store for one large object, kept as a file whose path is the base directory followed
 * by the object's name. The base directory comes from the db.lob property, with a default of
 * ${HOME}lob, and is resolved by SysManager when the class loads. write, read and clear work on
 * the whole file, while subclasses supply the positional operations and size.
 */
package com.hg.sql;

import com.hg.util.Base64Codec;
import com.hg.util.FilePath;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class LobStore {

	public String name;
	public File dir;
	/** LOB数据存储路径。默认值：${HOME}lob */
	private static String baseDir = "${HOME}lob";
	
	static{
		// This runs once when the class loads; a later call to initBaseDir re-reads the property.
		initBaseDir();
	}

	public LobStore(String id){
		name = id;
		// dir is fixed at construction and used only by clear, whereas write and read recompute
		// getDir on every call.
		dir = new File(getDir());
	}
	
	/**
	 * 获取实际存储路径
	 */
	public String getDir(){
		// The base directory is created on each call, and the name is appended directly to the
		// normalized base path.
		new File(baseDir).mkdirs();
		return FilePath.normalize(baseDir) + name;
	}
	
	/**
	 * 写入文件，一次写入整个文件，替换已有的内容
	 * @param filename
	 */
	public void write(String filename) throws HgException{
		try {
			FileUtil.copyStream(new FilePath(filename).openInputStream(), new FilePath(getDir()).openOutputStream());
		} catch (FileNotFoundException e) {
			throw new HgException("复制文件错误", e);
		}
	}

	/**
	 * 读取到文件，替换已有的内容
	 * @param filename
	 */
	public void read(String filename) throws HgException{
		FileUtil.copyFile(getDir(), filename);
	}
	
	/**
	 * 删除文件，使文件内容清空
	 */
	public void clear(){
		dir.delete();
	}
	
	/**
	 * 添加到文件尾部
	 * @param filename
	 */
	public void append(String filename) throws HgException{
		// append passes -1 as the start address and relies on writeAt reading it as the end of the
		// file.
		writeAt(filename, -1);
	}
	
	/**
	 * 追加到文件指定位置
	 * @param filename
	 * @param startAddr
	 */
	public abstract void writeAt(String filename, long startAddr) throws HgException;
	
	/**
	 * 从文件指定位置读取
	 * @param startAddr
	 * @param endAddr
	 */
	public abstract String readRange(long startAddr, long endAddr) throws HgException;
	
	/**
	 * 删除指定位置后部的内容
	 * @param startAddr
	 */
	public abstract void truncate(long startAddr) throws HgException;
	
	/**
	 * 返回文件长度
	 */
	public abstract int size() throws HgException;
	
	public static String getRoot() throws HgException{
		// Each call returns a new random UUID string from Base64Codec; nothing is stored.
		return Base64Codec.randomUuid();
	}

	public static void initBaseDir(){
		baseDir = SysManager.getRealPath(SysManager.getProperty("db.lob", baseDir));
	}
}
