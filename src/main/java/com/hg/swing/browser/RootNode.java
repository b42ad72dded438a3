/*
 * Top node of the database browser, labelled "SQLHUB". Its children are fixed, not queried: seven
 * format nodes in the order BIN, EXCEL, HTML, JDBC, RAM, TXT, XML, then the SYS schema. The
 * display mode passed in goes to each child, so the whole tree shares one flat or grouped layout.
 */
package com.hg.swing.browser;

import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 数据库浏览器的根结点
 */

public class RootNode extends Node2 {

	private int mode;
	
	/**
	 * 构造函数
	 * @param mode 显示模式
	 * @param appContext 应用程序窗口
	 */
	public RootNode(int mode, DbSession appContext) {
		app = appContext;
		name = "SQLHUB";
		this.mode = mode;
		expandable = true;
	}
	
	/**
	 * 装载子结点
	 * @return 所有子结点
	 * @throws HgException
	 */	
	public ArrayList loadChildren() throws HgException {
		ArrayList children = new ArrayList();
		children.add(new DatabaseTreeNode(new DatabaseModeNode("BIN", mode, app)));
		children.add(new DatabaseTreeNode(new DatabaseModeNode("EXCEL", mode, app)));
		children.add(new DatabaseTreeNode(new DatabaseModeNode("HTML", mode, app)));
		children.add(new DatabaseTreeNode(new DatabaseModeNode("JDBC", mode, app)));
		children.add(new DatabaseTreeNode(new DatabaseModeNode("RAM", mode, app)));
		children.add(new DatabaseTreeNode(new DatabaseModeNode("TXT", mode, app)));
		children.add(new DatabaseTreeNode(new DatabaseModeNode("XML", mode, app)));
		// SYS is added as a schema directly, with "SYS" as its type, so in flat mode its tables
		// come from sys.v_SYS_table.
		children.add(new DatabaseTreeNode(new SchemaNode("SYS", "SYS", mode, app)));
		return children;
	}

}
