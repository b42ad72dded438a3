/*
 * Tree branch that lists the active page's front-layer shapes (frontPane) as EditorNodes, in list
 * order. A fresh list is built on each children() call.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.DocView;
import com.hg.doc.PageEditor;
import com.hg.util.HgException;

import java.util.ArrayList;

public class OrderNode extends ItemNode {
	public OrderNode(DocBuilder doc) {
		super(doc, "前景");
	}

	public ArrayList children() throws HgException {
		DocView item;
		ArrayList children = new ArrayList();
		PageEditor page = doc.getActiveView();

		for (int i = 0; i < page.frontPane.shapes.size(); i++) {
			item = (DocView) page.frontPane.shapes.get(i);
			children.add(new ItemTreeNode(new EditorNode(doc, item)));
		}
		return children;
	}
}
