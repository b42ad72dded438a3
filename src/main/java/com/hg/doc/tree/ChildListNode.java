/*
 * Grouping node with a fixed title whose children are the list passed in. That same list is
 * returned, so items added to it after construction still appear.
 */
package com.hg.doc.tree;

import com.hg.util.HgException;

import java.util.ArrayList;

public class ChildListNode extends ItemNode {
	private ArrayList childList;

	public ChildListNode(String title, ArrayList childList) {
		super(title);
		this.childList = childList;
	}

	public ArrayList children() throws HgException {
		return childList;
	}
}
