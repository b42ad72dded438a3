/*
 * Tree model whose root wraps a RootNode for the given display mode. The constructor refreshes the
 * root at once, so the top-level children exist before any tree shows the model, and a failure is
 * reported rather than thrown.
 */
package com.hg.swing.browser;

import com.hg.swing.ErrorHandler;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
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
	public DatabaseTreeModel(int mode, DbSession appContext) {
		super(new DatabaseTreeNode(new RootNode(mode, appContext)));
		try {
			((DatabaseTreeNode) getRoot()).refresh();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}
}
