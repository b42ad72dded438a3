/*
 * Tree node for an element that loads its child nodes lazily. The constructor adds one empty
 * placeholder child when the element has children, so the tree shows an expand handle.
 * loadChildren replaces the placeholder once with nodes for the ElementLayout children and skips
 * other kinds. The label is typeName, with ":id" added when id is not empty.
 */
package com.hg.doc;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 文档内容树的节点: 一个元素, 展开时列出子元素.
 */
public class ContentNode extends DefaultMutableTreeNode {
	private boolean loaded = false;

	public ContentNode(ElementLayout element) {
		super(element);
		if (element.children.size() > 0) {
			add(new DefaultMutableTreeNode());
		}
	}

	/** 子元素; 只在第一次时载入 */
	public void loadChildren() {
		if (loaded) {
			return;
		}
		loaded = true;
		removeAllChildren();
		ElementLayout element = (ElementLayout) getUserObject();
		for (int i = 0; i < element.children.size(); i++) {
			Object child = element.children.get(i);
			if (child instanceof ElementLayout) {
				add(new ContentNode((ElementLayout) child));
			}
		}
	}

	public boolean isLeaf() {
		return ((ElementLayout) getUserObject()).children.size() == 0;
	}

	public String toString() {
		ElementLayout element = (ElementLayout) getUserObject();
		return element.id != null && element.id.length() > 0 ? element.typeName + ":" + element.id : element.typeName;
	}
}
