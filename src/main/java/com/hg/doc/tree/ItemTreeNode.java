/*
 * Tree node over an ItemNode that adds children only when asked; leaf status and the expression
 * come from the ItemNode.
 */
package com.hg.doc.tree;

import com.hg.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 数据项目树的节点：包装一个ItemNode，展开时才加载它的子节点
 */
public class ItemTreeNode extends DefaultMutableTreeNode {
	private boolean loaded = false;

	public ItemTreeNode(ItemNode node) {
		super(node);
	}

	public boolean isLeaf() {
		return ((ItemNode) getUserObject()).isLeaf();
	}

	/**
	 * 第一次调用时加入ItemNode.children()的节点，以后不再加载
	 */
	public void loadChildren() throws HgException {
		if (!loaded) {
			ArrayList list = ((ItemNode) getUserObject()).children();
			for (int i = 0; i < list.size(); i++) {
				add((MutableTreeNode) list.get(i));
			}
			// Set only after every child is added, so if children() throws, a later call tries
			// again.
			loaded = true;
		}
	}

	/**
	 * 清除子节点并重新加载
	 */
	public void reloadChildren() throws HgException {
		removeAllChildren();
		loaded = false;
		loadChildren();
	}

	public String getExpression() {
		return ((ItemNode) getUserObject()).getExpression();
	}
}
