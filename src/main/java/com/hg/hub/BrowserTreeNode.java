/*
 * Tree node wrapping a BasePanel whose children are fetched lazily: loadChildren fetches them on
 * the first expand and refresh fetches them again. isLeaf uses the loaded flag, so an unloaded
 * expandable node still shows an expand handle.
 */
package com.hg.hub;

import com.hg.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 管理器树上的节点，用户对象是一个BasePanel节点。
 * 子节点在第一次展开时才由节点的getChildren()取得，refresh()重新取得
 */
public class BrowserTreeNode extends DefaultMutableTreeNode {
	/** 子节点是否已经取得 */
	private boolean loaded = false;

	public BrowserTreeNode(Object node) {
		super(node);
	}

	/**
	 * 不可展开的节点是叶子；取过子节点后没有子节点的也是叶子
	 */
	public boolean isLeaf() {
		if (!((BasePanel) getUserObject()).expanded) {
			return true;
		}
		return loaded && getChildCount() == 0;
	}

	/**
	 * 展开时调用，只在第一次取子节点
	 */
	public void loadChildren() throws HgException {
		if (!loaded) {
			refresh();
		}
	}

	/**
	 * 重新取得子节点
	 */
	public void refresh() throws HgException {
		// Children are fetched before the old ones are removed, so if getChildren throws, the node
		// keeps its current children and loaded state. Each element must be a MutableTreeNode.
		ArrayList children = ((BasePanel) getUserObject()).getChildren();
		removeAllChildren();
		for (int i = 0; i < children.size(); i++) {
			add((MutableTreeNode) children.get(i));
		}
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
