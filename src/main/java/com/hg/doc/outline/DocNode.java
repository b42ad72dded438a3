/*
 * Outline node for one ParaNode. Its label is the trimmed paragraph text, it is a leaf when the
 * ParaNode has no children, and children() wraps each child the same way.
 */
package com.hg.doc.outline;

import com.hg.doc.ParaNode;

import java.util.ArrayList;

public class DocNode extends OutlineBase {
	public ParaNode doc;

	public DocNode(ParaNode doc) {
		this.doc = doc;
		this.label = doc.paragraph.toString().trim();
		this.leaf = (doc.children.size() == 0);
	}

	public ArrayList children() {
		ArrayList children = new ArrayList();
		for (int i = 0; i < this.doc.children.size(); i++) {
			children.add(new OutlineWrapper(new DocNode((ParaNode) doc.children.get(i))));
		}
		return children;
	}
}
