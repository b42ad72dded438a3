/*
 * Tree model rooted at a DirectoryNode with a null parent path, so the root path is "//". The
 * constructor loads the root's children right away and reports a failure instead of throwing.
 */
package com.hg.swing.browser;

import com.hg.swing.ErrorHandler;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

/**
 * 目录树数据
 */
public class DirectoryTreeModel extends DefaultTreeModel {

	/**
	 * 构造函数
	 * @param appContext 应用程序窗口
	 */
	public DirectoryTreeModel(DbSession appContext) {
		super(new DatabaseTreeNode(new DirectoryNode("根目录", null, appContext)));
		try {
			((DatabaseTreeNode) getRoot()).refresh();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

}
