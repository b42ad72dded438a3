/*
 * Keeps program settings in a static Properties loaded once from xdoc.ini under the data
 * directory. It also keeps a most-recent-first list of at most ten file paths, filled from the
 * comma-separated recentFiles property on load and joined back into it by saveSettings before
 * storing. Load and save errors are swallowed, leaving settings empty or unsaved.
 */
package com.hg.doc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;

public class Config {
	private static Properties settings;
	public static ArrayList recentFiles = new ArrayList();
	private static final String iniPath = AppPaths.dataDir() + "/xdoc.ini";
	
	static {
		settings = new Properties();
		try {
			settings.load(new FileInputStream(iniPath));
			String[] arr = settings.getProperty("recentFiles", "").split(",");
			for (int i=0;i<arr.length;i++)
				if (arr[i].length() > 0)
					recentFiles.add(arr[i]);
		} catch (Exception e) {
		}
	}
	
	public static void addRecentFile(String file) {
		if (file.startsWith("$:") || file.startsWith(":")) return;
		// Inserting at the front and then dropping later equal entries moves a reopened path to
		// the top: [a,b,c] plus b gives [b,a,b,c], then [b,a,c].
		recentFiles.add(0, file);
		for (int i=1;i<recentFiles.size();i++) {
			if (recentFiles.get(i).equals(file))
				recentFiles.remove(i--);
		}
		while (recentFiles.size()>10) {
			recentFiles.remove(recentFiles.size()-1);
		}
	}
	
	private static String joinRecentFiles() {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<recentFiles.size();i++) {
			if (i>0) sb.append(",");
			sb.append(recentFiles.get(i));
		}
		return sb.toString();
	}
	
	public static String getSetting(String key) {
		return getSettingOr(key, "");
	}
	public static String getSettingOr(String key, String defValue) {
		return settings.getProperty(key, defValue);
	}
	public static void setSetting(String key, String value) {
		settings.put(key, value);
	}
	
	public static void saveSettings() {
		try {
			settings.put("recentFiles", joinRecentFiles());
			settings.store(new FileOutputStream(iniPath), "");
		} catch (Exception e) {
		}
	}
	
	public static void setDefault(String key, String defValue) {
		if (!settings.containsKey(key)) settings.put(key, defValue);
	}
}
