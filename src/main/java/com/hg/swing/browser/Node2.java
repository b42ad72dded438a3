package com.hg.swing.browser;

import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 数据库浏览器结点
 */

public class Node2 {
	/**
	 * 名称
	 */
	public String name = "";
	
	/**
	 * 应用程序窗口
	 */
	protected DbSession app;
	
	/**
	 * Only expandable nodes are expected to have children; subclasses set this in their
	 * constructors.
	 */
	protected boolean expandable = false;
	
	/**
	 * Subclasses using this constructor assign name, app and expandable themselves.
	 */
	public Node2() {
	}
	
	/**
	 * 构造函数
	 * @param appContext 应用程序窗口
	 */
	public Node2(DbSession appContext) {
		this(appContext, "", false);
	}
	
	/**
	 * 构造函数
	 * @param appContext 应用程序
	 * @param name 结点名称
	 * @param expandable 结点是否可展开
	 */
	public Node2(DbSession appContext, String name, boolean expandable) {
		app = appContext;
		this.name = name;
		this.expandable = expandable;
	}
	
	/**
	 * 返回该结点的名称
	 * @return 结点名称
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * 结点是否可展开
	 * @return 可展开返回true，否则返回false
	 */
	public boolean isExpandable() {
		return expandable;
	}

	/**
	 * 装载子结点集合
	 * @return 子结点集合
	 * @throws HgException
	 */
	public ArrayList loadChildren() throws HgException {
		// The default is no children, so leaf nodes need not override this.
		return new ArrayList();
	}
}
