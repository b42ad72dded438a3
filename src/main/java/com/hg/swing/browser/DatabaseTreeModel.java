package com.hg.swing.browser;

import com.hg.swing.ErrorHandler;
import com.hg.swing.FileChooser;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

/**
 * 数据库浏览器数据
 */
public class DatabaseTreeModel extends DefaultTreeModel {

	/**
	 * 构造函数
	 * @param mode 显示模式
	 * @param appContext 应用程序窗口
	 */
	public DatabaseTreeModel(int mode, FileChooser appContext) {
		// The root is filled immediately, and load errors are reported rather than thrown.
		super(new RowRule(new RootNode(mode, appContext)));
		try {
			((RowRule) getRoot()).refresh();
		} catch (HgException e) {
			ErrorHandler.handle(e);
		}
	}
}
