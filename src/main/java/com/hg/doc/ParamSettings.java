/*
 * Keeps business parameters in uinfo.xdoc under the application directory, copying a bundled
 * default there when the file is missing. Loading reads the file into settingsDoc and pushes each
 * parameter into TextUtil.dbFuncMap. editParams shows a reused dialog, writes the entered values
 * back, saves the file and applies them again. Load errors are swallowed, so settingsDoc can stay
 * null until editParams retries and reports it.
 */
package com.hg.doc;

import com.hg.swing.ErrorHandler;
import com.hg.util.EncodingUtil;
import com.hg.util.FilePath;
import com.hg.util.HgException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 业务参数设置类
 * 
 */
public class ParamSettings {
	private static String settingsFile = AppPaths.getAppDir() + "/uinfo.xdoc";
	private static ParamInputDialog paramDialog;
	public static XDoc settingsDoc;
	private static boolean loaded;
	static {
		loadSettings();
		// Resetting the flag after the first load lets a later loadSettings call read the file
		// again.
		loaded = false;
	}

	/**
	 * 编辑参数信息
	 */
	public static void editParams() {
		try {
			if (settingsDoc == null) {
				loaded = false;
				loadSettings();
				if (settingsDoc == null) {
					throw new HgException("业务参数文件读取失败:" + settingsFile);
				}
			}
			if (paramDialog == null) {
				// The dialog is built once around settingsDoc's own parameter list and is reused
				// on later calls.
				paramDialog = new ParamInputDialog(settingsDoc.params, settingsDoc);
				paramDialog.setTitle("业务参数");
			}
			paramDialog.setVisible(true);
			if (paramDialog.confirmed) {
				HashMap values = paramDialog.getParamValues();
				for (int i = 0; i < settingsDoc.params.size(); i++) {
					DocParam d = (DocParam) settingsDoc.params.get(i);
					// Each parameter's value is replaced by the dialog value of the same name, or
					// null if there is none.
					d.value = (String) values.get(d.name);
				}
				XmlReader.save(settingsDoc);
				applyParams(settingsDoc);
			}
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

	/**
	 * 装载配置文件信息
	 */
	public static void loadSettings() {
		if (!loaded) {
			File f = new File(settingsFile);
			if (!f.exists()) {
				try {
					// Copy errors are ignored; the read below then fails and settingsDoc keeps its
					// previous value.
					EncodingUtil.copy(new FilePath("class://com.hg.doc.XDoc/uinfo.xdoc")
							.openStream(), new FileOutputStream(settingsFile));
				} catch (Exception e) {
				}
			}
			try {
				settingsDoc = XmlReader.read(settingsFile);
				applyParams(settingsDoc);
			} catch (Exception e) {
			}
			loaded = true;
		}
	}

	/**
	 * 应用参数信息
	 * 
	 * @param doc 文档对象
	 */
	public static void applyParams(XDoc doc) {
		List p = doc.params;
		for (int i = 0; i < p.size(); i++) {
			DocParam d = (DocParam) p.get(i);
			// name maps to value in TextUtil.dbFuncMap. A later duplicate name overwrites an
			// earlier one.
			TextUtil.dbFuncMap.put(d.name, d.value);
		}
	}
}
