/*
 * Exposes ClassLoader.defineClass publicly, turning whole byte arrays into classes.
 */
package com.hg.util;

class BytesClassLoader extends ClassLoader {
	public Class defineClassFromBytes(String className, byte[] classData) {
		return super.defineClass(className, classData, 0, classData.length);
	}
}
