/*
 * Tree branch for the active page's content objects. Each top-level shape becomes an EditorNode,
 * followed by every DocView found among the items of the page's text paragraphs.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.DocView;
import com.hg.doc.PageEditor;
import com.hg.doc.TextFlow;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ConditionNode extends ItemNode {
	/**
	 * 内容节点
	 */
	public ConditionNode(DocBuilder doc) {
		super(doc, "内容");
	}

	public ArrayList children() throws HgException {
		DocView item;
		ArrayList children = new ArrayList();
		PageEditor page = doc.getActiveView();

		for (int i = 0; i < page.shapes.size(); i++) {
			item = (DocView) page.shapes.get(i);
			children.add(new ItemTreeNode(new EditorNode(doc, item)));
		}
		TextFlow p;
		// Paragraph items mix DocViews with other content. Only DocView items are listed, after
		// all shapes, in paragraph order and then item order.
		for (int i = 0; i < page.paragraphs.size(); i++) {
			p = (TextFlow) page.paragraphs.get(i);
			for (int j = 0; j < p.items.size(); j++) {
				Object o = p.items.get(j);
				if (o instanceof DocView) {
					item = (DocView) o;
					children.add(new ItemTreeNode(new EditorNode(doc, item)));
				}
			}
		}
		return children;
	}
}
