/*
 * A tree node whose user object is a Node2, with children loaded lazily from Node2.loadChildren.
 * loadChildren loads them once, and refresh reloads them every time it is called. Leaf status
 * follows isExpandable rather than the current child count, so an unexpanded node still shows an
 * expand handle.
 */
package com.hg.swing.tree;

import com.hg.swing.browser.Node2;
import com.hg.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 数据库浏览器的树结点，子结点在第一次展开时由Node2装载
 */
public class DatabaseTreeNode extends DefaultMutableTreeNode {
	private boolean loaded = false;

	public DatabaseTreeNode(Node2 node) {
		super(node);
	}

	/**
	 * 不可展开的结点为叶子
	 */
	public boolean isLeaf() {
		return !((Node2) getUserObject()).isExpandable();
	}

	/**
	 * 装载子结点，已装载过则保留原有结点
	 */
	public void loadChildren() throws HgException {
		if (!loaded) {
			refresh();
		}
	}

	/**
	 * 重新装载子结点
	 */
	public void refresh() throws HgException {
		ArrayList children = ((Node2) getUserObject()).loadChildren();
		// The old children are cleared first so that a refresh replaces them rather than appending
		// to them. If Node2.loadChildren throws, nothing is cleared and loaded stays false, so the
		// next loadChildren tries again.
		removeAllChildren();
		for (int i = 0; i < children.size(); i++) {
			// Every item returned by Node2.loadChildren must be a MutableTreeNode, or this cast
			// throws ClassCastException.
			add((MutableTreeNode) children.get(i));
		}
		loaded = true;
	}
}
