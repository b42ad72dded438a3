package com.hg.util;

/**
 * Holds values used to create a secure server connection.
 */
public class ServerConfig {

	/**
	 * URL for the out of band key store.
	 */
	public static String keyStoreUrl = "";
	
	/**
	 * Password for the out of band key store.
	 */
	public static String keyStorePassword = "CHANGE_ME";
	
	/**
	 * Server certificate alias in the out of band key store.
	 */
	public static String keyStoreAlias = "hg";
	
	/**
	 * 加载连接设置 来自到你应用系统的属性
	 */
	static {
		// Runs once at class load. Call loadKeyStoreSettings again to pick up changed properties.
		loadKeyStoreSettings();
	}
	
	/**
	 * Load server key store settings from the system properties.
	 */
	public static void loadKeyStoreSettings() {
		// Each setting keeps its current value when its property is absent.
		keyStoreUrl = 
			SysManager.getProperty(
				"net.ssl.keyStoreURL",
				keyStoreUrl);
		keyStorePassword = 
			SysManager.getProperty(
				"net.ssl.keyStorePassword",
				keyStorePassword);
		keyStoreAlias =
			SysManager.getProperty(
				"net.ssl.keyStoreServerAlias",
				keyStoreAlias);	
	}
	
}
