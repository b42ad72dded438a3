/*
 * Tree node wrapping an OutlineBase that builds its subtree at once, adding every child the
 * content returns unless the content is a leaf.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 大纲树节点：包装一个OutlineBase，非叶子节点加入它的子节点
 */
public class OutlineWrapper extends DefaultMutableTreeNode {
	public OutlineWrapper(OutlineBase node) {
		super(node);
		if (!node.leaf) {
			ArrayList list = node.children();
			for (int i = 0; i < list.size(); i++) {
				add((MutableTreeNode) list.get(i));
			}
		}
	}
}
