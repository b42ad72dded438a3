/*
 * Outline root node that exposes a list of ParaNode roots as tree children, wrapping each one in a
 * fresh DocNode and OutlineWrapper on every children() call.
 */
package com.hg.doc.outline;

import com.hg.doc.ParaNode;

import java.util.ArrayList;

public class DocListNode extends OutlineBase {
	public ArrayList docs;

	public DocListNode(ArrayList docs) {
		this.label = "大纲";
		this.docs = docs;
	}

	public ArrayList children() {
		ArrayList children = new ArrayList();
		for (int i = 0; i < this.docs.size(); i++) {
			children.add(new OutlineWrapper(new DocNode((ParaNode) this.docs.get(i))));
		}
		return children;
	}
}
