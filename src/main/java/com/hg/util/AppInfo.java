/*
 * Exposes the application version as a single public string constant.
 */
package com.hg.util;

public class AppInfo {
	public static final String VERSION = "6.9.7";
}
