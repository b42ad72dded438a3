/*
 * Loads jar files at run time. addLib lets the user pick a jar or zip and shows any error in a
 * dialog; addJar makes the classes loadable.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JFileChooser;

import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.PopupUtil;

/**
 * 运行时加载java程序库(jar), 供扩展组件、图片库与图形库使用.
 */
public class ImageExtension {
	private static URLClassLoader loader;

	/** 选择jar文件加入类路径 */
	public static void addLib() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ExtensionFileFilter(new String[]{"jar", "zip"}));
		if (chooser.showOpenDialog(PopupUtil.frame) == JFileChooser.APPROVE_OPTION) {
			try {
				addJar(chooser.getSelectedFile());
			} catch (Exception e) {
				ErrorHandler.showError(PopupUtil.frame, e);
			}
		}
	}

	/**
	 * jar加入系统类加载器(Java 8), 否则放到本类的加载器中, 当前线程用它找类.
	 */
	public static synchronized void addJar(File jar) throws Exception {
		URL url = jar.toURI().toURL();
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		// The system loader is a URLClassLoader up to Java 8, so its protected addURL is called
		// through reflection and the jar becomes visible everywhere.
		if (sys instanceof URLClassLoader) {
			Method m = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
			m.setAccessible(true);
			m.invoke(sys, new Object[]{url});
		} else {
			// Otherwise each jar gets a new loader chained to the previous one, so earlier jars
			// stay reachable. Only the current thread's context loader is switched to it.
			loader = new URLClassLoader(new URL[]{url}, loader != null ? loader : ImageExtension.class.getClassLoader());
			Thread.currentThread().setContextClassLoader(loader);
		}
	}
}
