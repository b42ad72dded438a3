/*
 * Convenience wrappers over Reflect: a static call with no arguments, and adding a local jar by
 * turning its file path into a file: URL.
 */
package com.hg.util;

import java.io.File;
import java.net.MalformedURLException;

/**
 * 反射调用，即Reflect
 */
public class ReflectUtil {

	/**
	 * 调用类的无参静态方法
	 */
	public static Object invokeStatic(String className, String method) throws HgException {
		return Reflect.invokeStatic(className, method, new Class[0], new Object[0]);
	}

	/**
	 * 加入本地程序库文件
	 */
	public static void addLibrary(String jarPath) throws MalformedURLException {
		Reflect.addToClassPath(new File(jarPath).toURI().toURL());
	}
}
