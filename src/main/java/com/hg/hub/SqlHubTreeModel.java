package com.hg.hub;

import com.hg.swing.DbSession;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * 管理器的树模型：根下是各类型模式的节点、用户、角色和SQL命令
 */
public class SqlHubTreeModel extends DefaultTreeModel {
	/** 数据层类型 */
	public static final String[] SCHEMA_TYPES = { "RAM", "JDBC", "XML", "TXT", "EXCEL", "BIN", "HTML" };

	/**
	 * @param conn 连接，为null时树只有根节点
	 */
	public SqlHubTreeModel(DbSession conn) {
		super(new DefaultMutableTreeNode("SQLHUB"));
		if (conn != null) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
			for (int i = 0; i < SCHEMA_TYPES.length; i++) {
				root.add(new BrowserTreeNode(new TypeNode(SCHEMA_TYPES[i], conn)));
			}
			root.add(new BrowserTreeNode(new UserFolder(conn)));
			root.add(new BrowserTreeNode(new RoleFolder(conn)));
			root.add(new BrowserTreeNode(new SqlConsolePanel(conn)));
		}
	}
}
