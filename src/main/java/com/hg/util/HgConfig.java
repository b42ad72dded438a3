/*
 * Takes a configuration file name from a system property through SysManager.getProperty, falling
 * back to dfltFile, and makes it absolute against the conf/ directory under the home path.
 * getConfIn opens that path as a FilePath.
 */
package com.hg.util;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 配置文件定位
 * <pre>
 * 配置文件名取系统属性key的值，未设置时取缺省文件名；
 * 相对路径以主目录下的conf目录为基准。
 * </pre>
 */
public class HgConfig {

	/**
	 * 配置目录，相对于SysManager.homePath
	 */
	static final String CONF_DIR = "conf/";

	/**
	 * 配置文件的绝对路径
	 */
	public static String getConf(String key, String dfltFile) {
		return SysManager.getRealPath(SysManager.getProperty(key, dfltFile), CONF_DIR);
	}

	/**
	 * 打开配置文件，使用后由调用者关闭
	 */
	public static InputStream getConfIn(String key, String dfltFile) throws HgException, FileNotFoundException {
		return new FilePath(getConf(key, dfltFile)).openInputStream();
	}
}
