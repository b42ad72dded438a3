/*
 * Supplies the designer's directories, file choosers and element-name checks through static
 * methods that share one remembered directory. chooseFile opens in the parent of the given last
 * path, or else in lastDir, and on approval stores the chosen file's parent in lastDir;
 * createFileChooser also starts there. validateName trims a name and rejects it unless it is a
 * Java identifier without '$'.
 */
package com.hg.doc;

import com.hg.swing.ExtensionFileFilter;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * 设计器的目录(模板、字体、元件库、设置文件)、文件选择与元素名称检查.
 */
public class AppPaths {
	/** 图片文件的扩展名, 用"$img"表示 */
	private static final String[] IMAGE_EXTENSIONS = {"png", "jpg", "jpeg", "gif", "bmp"};

	/**
	 * Starts empty and changes only after an approved chooseFile.
	 */
	private static String lastDir = "";

	/** 程序目录: 模板、字体与元件库所在 */
	public static String getAppDir() {
		return SysManager.homePath;
	}

	/** 设置文件(xdoc.ini)所在目录 */
	public static String dataDir() {
		return getAppDir();
	}

	/** 打开/保存文档用的文件选择器 */
	public static JFileChooser createFileChooser() {
		JFileChooser chooser = new JFileChooser(lastDir);
		chooser.addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xdoc", "zdoc"}));
		return chooser;
	}

	/**
	 * 选择文件, 返回路径; 取消时返回null. extensions中的"$img"代表图片文件.
	 */
	public static String chooseFile(Component owner, String[] extensions, String last) {
		String[] exts = extensions;
		// Only a list made of the single entry "$img" is swapped for the five image extensions;
		// any other list is used as is.
		if (extensions.length == 1 && extensions[0].equals("$img")) {
			exts = IMAGE_EXTENSIONS;
		}
		JFileChooser chooser = new JFileChooser(last != null && new File(last).getParentFile() != null
				? new File(last).getParentFile().getPath() : lastDir);
		chooser.setFileFilter(new ExtensionFileFilter(exts));
		if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
			lastDir = chooser.getSelectedFile().getParent();
			return chooser.getSelectedFile().getPath();
		}
		return null;
	}

	/**
	 * 检查元素名称: 去掉首尾空格, 须以字母、汉字或下划线开头, 只含字母、数字、汉字与下划线.
	 * 不合法时抛出异常, 合法时返回整理后的名称.
	 */
	public static String validateName(DocBuilder owner, String name) throws HgException {
		String n = name == null ? "" : name.trim();
		if (n.length() == 0) {
			// A null or blank name passes without error and comes back as an empty string.
			return n;
		}
		// '$' passes Java identifier rules, so it is rejected separately; e.g. "$a" and "a$b"
		// throw, while "_名称1" passes.
		if (!Character.isJavaIdentifierStart(n.charAt(0)) || n.charAt(0) == '$') {
			throw new HgException("名称须以字母、汉字或下划线开头: " + n);
		}
		for (int i = 1; i < n.length(); i++) {
			if (!Character.isJavaIdentifierPart(n.charAt(i)) || n.charAt(i) == '$') {
				throw new HgException("名称中有不能使用的字符: " + n);
			}
		}
		return n;
	}
}
