/*
 * Routes log messages to one backend chosen at runtime: java.util.logging when it loads, otherwise
 * the console, or log4j once configure succeeds. A static level filters messages before they reach
 * the backend. Loading the class also registers a LogAdapter with the Registry.
 */
package com.hg.util;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 日志类
 */
public class Log {

	public static final int LEVEL_OFF = 4;
	public static final int LEVEL_ERROR = 3;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_DEBUG = 0;
	/**
	 * A message is written when level is at or below its own constant, e.g. at LEVEL_WARN debug
	 * and info are dropped while warn and error pass; LEVEL_OFF drops all four.
	 */
	private static int level = LEVEL_INFO;
	public static Logger2 logger;

	static {
		initLogger();
		// 注册日志适配器
		Registry.getInstance().addListener(new LogAdapter());
	}

	private static void initLogger() {
		// 使用JUL，否则使用控制台
		try {
			Class.forName("java.util.logging.Logger");
			logger = new JulLogger();
		} catch (Exception e2) {
			logger = new ConsoleLogger();
		}
	}

	public static void configure(Properties p) {
		try {
			String key1 = "sys.logLevel";
			if (p.containsKey(key1)) {
				// Unrecognised values leave the level unchanged; the level is set before log4j is
				// tried, so it sticks even if that fails.
				String level_ = p.getProperty(key1);
				if (level_.equalsIgnoreCase("error")) {
					level = LEVEL_ERROR;
				} else if (level_.equalsIgnoreCase("debug")) {
					level = LEVEL_DEBUG;
				} else if (level_.equalsIgnoreCase("warn")) {
					level = LEVEL_WARN;
				} else if (level_.equalsIgnoreCase("info")) {
					level = LEVEL_INFO;
				} else if (level_.equalsIgnoreCase("off")) {
					level = LEVEL_OFF;
				}
			}
			Class pcc = Class.forName("org.apache.log4j.PropertyConfigurator");
			Object o = pcc.newInstance();
			Class cls2 = propertiesClass;
			if (cls2 == null) {
		            try {
				cls2 = Class.forName("java.util.Properties");
		       } catch (ClassNotFoundException e) {
		            	throw new NoClassDefFoundError(e.getMessage());
		            }
		            propertiesClass = cls2;
		        }
			Method m = pcc.getMethod("configure", cls2);
			// 修正log4j.appender.A1.File对应的值变为绝对路径
			String key = "log4j.appender.A1.File";
			if (p.containsKey(key)) {
				// Rewrites the caller's Properties in place, turning the file value into a real
				// path before log4j reads it.
				p.put(key, SysManager.getRealPath(p.getProperty(key)) );
			}
			m.invoke(o, p);
			logger = new Log4jLogger();
		} catch (Exception e) {
			// 使用标准日志从新初始化
			initLogger();
		}
	}

	public static void debug(String msg) {
		if (level <= LEVEL_DEBUG) {
			logger.debug(msg);
		}
	}

	public static void error(String msg) {
		if (level <= LEVEL_ERROR) {
			logger.error(msg);
		}
	}

	public static void info(String msg) {
		if (level <= LEVEL_INFO) {
			logger.info(msg);
		}
	}

	public static void warn(String msg) {
		if (level <= LEVEL_WARN) {
			logger.warn(msg);
		}
	}
	static Class propertiesClass;

}
