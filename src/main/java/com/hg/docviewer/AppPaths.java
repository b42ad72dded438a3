/*
 * File chooser filter that shows directories and files ending in any given extension; its
 * description looks like "(*.xdoc;*.zdoc)".
 */
package com.hg.docviewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 按扩展名过滤的文件选择器过滤器.
 */
public class AppPaths extends FileFilter {
	private String[] extensions;
	private String description;

	public AppPaths(String[] extensions) {
		this.extensions = extensions;
		StringBuffer buff = new StringBuffer("(");
		for (int i = 0; i < extensions.length; i++) {
			if (i > 0) {
				buff.append(";");
			}
			buff.append("*.").append(extensions[i]);
		}
		description = buff.append(")").toString();
	}

	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			// The file name is lower-cased but the extensions are not, so extensions must be given
			// in lower case to match.
			if (name.endsWith("." + extensions[i])) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
