/*
 * Keeps system properties in one static Properties table and runs startup configuration once.
 * Before init, getProperty answers from whatever setProperty stored, or else from the caller's
 * default. init builds a new table from the classpath sys.properties and then, unless in applet
 * mode, from the sys.properties file named by HgConfig. It overlays the earlier setProperty
 * values, swaps the table in, and then calls the configuration methods of Log, Storage, DateUtil,
 * ServerConfig and SessionRegistry before setting the look and feel. getRealPath resolves a path
 * against homePath or a given base after expanding ${HOME} and ${DBHOME}.
 */
package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.UIManager;

import com.hg.data.Storage;

/**
 * 系统管理：系统属性及启动初始化
 * <pre>
 * 初始化前getProperty返回调用者给出的缺省值；
 * init依次读入类路径中的缺省属性文件sys.properties和配置目录(HgConfig)下的sys.properties，
 * 再重新执行各类的配置读取。
 * </pre>
 */
public class SysManager {

	/**
	 * 系统主目录，相对路径以此为基准，缺省为当前工作目录
	 */
	public static String homePath = FilePath.normalize(System.getProperty("user.dir", ""));

	private static Properties props = new Properties();
	private static boolean inited = false;

	public static String getProperty(String key, String dflt) {
		return props.getProperty(key, dflt);
	}

	public static void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	public static void init() {
		init(false);
	}

	/**
	 * 只执行一次。init前用setProperty设置的值优先于属性文件中的值。
	 * @param applet 小程序模式，不读本地配置文件
	 */
	public static synchronized void init(boolean applet) {
		if (inited) {
			return;
		}
		// The flag is set before any loading, so a later call returns at once even if a step below
		// throws.
		inited = true;
		Properties p = new Properties();
		load(p, SysManager.class.getResourceAsStream("sys.properties"));
		if (!applet) {
			File f = new File(HgConfig.getConf("sys.conf", "sys.properties"));
			if (f.isFile()) {
				try {
					load(p, new FileInputStream(f));
				} catch (Exception e) {
					Log.error("读取系统配置文件" + f.getPath() + "失败:" + e.getMessage());
				}
			}
		}
		// Earlier setProperty values overwrite file values; for example, setProperty("a","1")
		// before init with a=2 in the file leaves a=1.
		p.putAll(props);
		props = p;
		// 按新属性重新配置
		Log.configure(props);
		Storage.config();
		DateUtil.loadFormats();
		ServerConfig.loadKeyStoreSettings();
		SessionRegistry.loadConfig();
		initLookAndFeel();
	}

	private static void load(Properties p, InputStream in) {
		// A null stream, as getResourceAsStream gives for a missing resource, is skipped quietly.
		if (in == null) {
			return;
		}
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (Exception e) {
			Log.error("读取系统属性失败:" + e.getMessage());
		}
	}

	/**
	 * 相对路径转为主目录下的绝对路径，绝对路径及URL不变
	 */
	public static String getRealPath(String path) {
		return getRealPath(path, homePath);
	}

	/**
	 * 相对路径转为base目录下的绝对路径，base本身为相对路径时以主目录为基准；先展开${HOME}和${DBHOME}
	 */
	public static String getRealPath(String path, String base) {
		if (path == null) {
			path = "";
		}
		if (base == null) {
			base = homePath;
		}
		// ${HOME} is expanded in base first, and a base that is still relative is prefixed with
		// the home directory.
		base = Base64Codec.replace(base, "${HOME}", FilePath.normalize(homePath));
		if (!isAbsolute(base)) {
			base = FilePath.normalize(homePath) + base;
		}
		// ${HOME}为主目录，${DBHOME}为base目录(数据库的数据路径)
		path = Base64Codec.replace(path, "${HOME}", FilePath.normalize(homePath));
		// ${DBHOME} takes the base as already resolved above, so a relative base such as "db"
		// expands to the home directory followed by db.
		path = Base64Codec.replace(path, "${DBHOME}", FilePath.normalize(base));
		if (isAbsolute(path)) {
			return path;
		}
		return FilePath.normalize(base) + path;
	}

	private static boolean isAbsolute(String path) {
		// Strings that FilePath.isValid rejects, such as URLs, count as absolute and are returned
		// unchanged; a leading / or \ counts too, even where File.isAbsolute would say no.
		return !FilePath.isValid(path) || new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\");
	}

	/**
	 * 属性key设置的目录，带结尾分隔符
	 */
	public static String getConfPath(String key) {
		return FilePath.normalize(getProperty(key, ""));
	}

	/**
	 * 按系统属性userLookAndFeel(用户选择)或sys.lookAndFeel设置界面风格，
	 * 取值system、cross或外观类名，为空时不改变
	 */
	public static void initLookAndFeel() {
		String laf = System.getProperty("userLookAndFeel");
		// The JVM system property userLookAndFeel takes precedence over sys.lookAndFeel.
		if (laf == null) {
			laf = getProperty("sys.lookAndFeel", "");
		}
		if (laf.length() == 0) {
			return;
		}
		if (laf.equalsIgnoreCase("system")) {
			laf = UIManager.getSystemLookAndFeelClassName();
		} else if (laf.equalsIgnoreCase("cross")) {
			laf = UIManager.getCrossPlatformLookAndFeelClassName();
		}
		try {
			// On failure only a warning is logged, and the current look and feel stays.
			UIManager.setLookAndFeel(laf);
		} catch (Exception e) {
			Log.warn("设置界面风格" + laf + "失败:" + e.getMessage());
		}
	}
}
