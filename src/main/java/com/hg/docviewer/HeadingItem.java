package com.hg.docviewer;

import java.util.ArrayList;

/**
 * 包装一个目录项的树节点内容.
 */
public class HeadingItem extends OutlineItem {
	public Heading heading;

	public HeadingItem(Heading heading) {
		this.heading = heading;
		this.title = heading.title;
	}

	public boolean isLeaf() {
		return heading.children == null;
	}

	public ArrayList getChildren() {
		ArrayList items = new ArrayList();
		for (int i = 0; i < heading.children.size(); i++) {
			items.add(new ItemTreeNode(new HeadingItem((Heading) heading.children.get(i))));
		}
		return items;
	}
}
