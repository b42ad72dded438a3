/*
 * Loads classes for invokeStatic through one shared URLClassLoader whose parent is this class's
 * loader. Jars added by addToClassPath are therefore reachable only through invokeStatic. Because
 * delegation is parent-first, a class already on the normal class path is taken from there.
 */
package com.hg.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 反射调用及运行时加载程序库
 * <pre>
 * 运行时加入的程序库放在本类自己的类加载器中(Java 9起系统类加载器不能再加入路径)，
 * 其中的类通过invokeStatic访问。
 * </pre>
 */
public class Reflect {

	private static LibLoader loader = new LibLoader();

	private static class LibLoader extends URLClassLoader {
		LibLoader() {
			super(new URL[0], Reflect.class.getClassLoader());
		}

		/**
		 * Overridden only to widen access so that Reflect can add URLs.
		 */
		protected void addURL(URL url) {
			super.addURL(url);
		}
	}

	/**
	 * 调用类的静态方法
	 */
	public static Object invokeStatic(String className, String method, Class[] types, Object[] args) throws HgException {
		try {
			return Class.forName(className, true, loader).getMethod(method, types).invoke(null, args);
		} catch (Exception e) {
			throw new HgException("调用" + className + "." + method + "失败", e);
		}
	}

	/**
	 * 加入程序库(jar)
	 */
	public static void addToClassPath(URL url) {
		loader.addURL(url);
	}
}
