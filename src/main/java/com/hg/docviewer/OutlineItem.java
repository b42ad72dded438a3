package com.hg.docviewer;

import java.util.ArrayList;

/**
 * 目录树节点的内容; getChildren 返回下级的树节点 (ItemTreeNode).
 */
public abstract class OutlineItem {
	public String title;

	public boolean isLeaf() {
		return false;
	}

	public abstract ArrayList getChildren();

	public String toString() {
		return title;
	}
}
