/*
 * Keeps a process-wide font catalogue in static state: TrueType fonts read from a configurable
 * directory and stored by font name, plus a sorted list of names merged from the system font
 * families and those fonts. The name list and its comma-joined form are cached and rebuilt lazily;
 * setFontDir and reload reread the directory and drop both caches, while setFontNames replaces the
 * list outright. getFont prefers a loaded font and otherwise builds a plain Font by name.
 */
package com.hg.doc;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A class dedicated to loading font libraries
 */

public class FontLoader {
	private static String[] fontNames = null;
	private static Map customFonts = new HashMap();
	private static String fontDir = "";
	/**
	 * Cache for joinFontNames; each assignment to fontNames sets it back to null.
	 */
	private static String joinedFontNames = null;

	public static void setFontNames(String[] fntNms) {
		// Reset the font list
		fontNames = fntNms;
		joinedFontNames = null;
	}

	public static void loadFonts() {
		File f = new File(fontDir);
		if (!f.exists() || !f.isDirectory()) {
			return;
		}
		File files[] = f.listFiles();
		// Every file in the directory is tried as TrueType; files that fail are skipped, and a
		// later file whose font has the same name replaces the earlier entry.
		for (int i = 0; i < files.length; i++) {
			try (FileInputStream in = new FileInputStream(files[i])) {
				Font loadedFont = Font.createFont(Font.TRUETYPE_FONT, in);
				customFonts.put(loadedFont.getName(), loadedFont);
			} catch (Exception e) {
				// skip files that cannot be loaded as fonts
			}
		}
	}

	public static String[] getFontNames() {
		if (fontNames == null) {
			// The set drops names found both among system families and loaded fonts before the
			// list is sorted.
			HashSet ntms = new HashSet();
			String[] _sysNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int i = 0; i < _sysNames.length; i++) {
				ntms.add(_sysNames[i]);
			}
			ntms.addAll(customFonts.keySet());

			ArrayList nms = new ArrayList();
			nms.addAll(ntms);
			Collections.sort(nms);

			fontNames = new String[nms.size()];
			for (int i = 0; i < nms.size(); i++) {
				fontNames[i] = (String) nms.get(i);
			}
			joinedFontNames = null;
		}
		return fontNames;
	}

	public static String getFontDir() {
		return fontDir;
	}

	public static void reload() {
		setFontDir(fontDir);
	}

	public static void setFontDir(String dn) {
		fontDir = dn;
		// To reload ttf
		customFonts.clear();
		loadFonts();
		fontNames = null;
		joinedFontNames = null;
	}

	public static Font getFont(String name, int style, float size) {
		Font f = (Font) customFonts.get(name);
		if (f != null) {
			// A loaded font keeps the fractional size through deriveFont; the fallback constructor
			// takes an int, so a size of 10.5 becomes 10.
			return f.deriveFont(style, size);
		} else {
			return new Font(name, style, (int) size);
		}
	}

	public static String joinFontNames() {
		if (joinedFontNames == null) {
			// Names are joined with commas and no spaces: names A and B give "A,B".
			StringBuffer fontNames = new StringBuffer();
			String[] nms = getFontNames();
			for (int i = 0; i < nms.length; i++) {
				if (i > 0) {
					fontNames.append(",");
				}
				fontNames.append(nms[i]);
			}
			joinedFontNames = fontNames.toString();
		}
		return joinedFontNames;
	}

}
