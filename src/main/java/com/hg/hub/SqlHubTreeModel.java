/*
 * Builds the fixed top level of the browser tree under a root labelled SQLHUB. With no session the
 * root stays empty. A manager session gets a database folder and an SQL console. Any other session
 * gets one TypeNode per SCHEMA_TYPES entry in array order, followed by users, roles and the SQL
 * console.
 */
package com.hg.hub;

import com.hg.swing.DbSession;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * 管理器的树模型：根下是各类型模式的节点、用户、角色和SQL命令；管理连接的根下是数据库列表和SQL命令
 */
public class SqlHubTreeModel extends DefaultTreeModel {
	/** 数据层类型 */
	public static final String[] SCHEMA_TYPES = { "RAM", "JDBC", "XML", "TXT", "EXCEL", "BIN", "HTML" };

	/**
	 * @param conn 连接，为null时树只有根节点
	 * @param manager 是否管理连接(数据库名为空)，它只有数据库列表和SQL命令
	 */
	public SqlHubTreeModel(DbSession conn, boolean manager) {
		super(new DefaultMutableTreeNode("SQLHUB"));
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
		if (conn != null && manager) {
			root.add(new BrowserTreeNode(new DatabaseFolder(conn)));
			root.add(new BrowserTreeNode(new SqlConsolePanel(conn)));
		} else if (conn != null) {
			for (int i = 0; i < SCHEMA_TYPES.length; i++) {
				root.add(new BrowserTreeNode(new TypeNode(SCHEMA_TYPES[i], conn)));
			}
			root.add(new BrowserTreeNode(new UserFolder(conn)));
			root.add(new BrowserTreeNode(new RoleFolder(conn)));
			root.add(new BrowserTreeNode(new SqlConsolePanel(conn)));
		}
	}
}
