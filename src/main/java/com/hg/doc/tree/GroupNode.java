/*
 * Tree branch that lists the active page's background-layer shapes (backPane) as EditorNodes, in
 * list order. A fresh list is built from the page on every children() call.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.DocView;
import com.hg.doc.PageEditor;
import com.hg.util.HgException;

import java.util.ArrayList;

public class GroupNode extends ItemNode {
	public GroupNode(DocBuilder doc) {
		super(doc, "背景");
	}

	public ArrayList children() throws HgException {
		ArrayList children = new ArrayList();
		PageEditor page = doc.getActiveView();
		for (int i = 0; i < page.backPane.shapes.size(); i++) {
			DocView item = (DocView) page.backPane.shapes.get(i);
			children.add(new ItemTreeNode(new EditorNode(doc, item)));
		}
		return children;
	}
}
