/*
 * Tree branch that lists the active view document's ordered parameters. Each one becomes a leaf
 * ParamNode wrapped in an ItemTreeNode, in the order getOrderParams returns them.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.doc.DocParam;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 参数根节点
 */
public class ColumnNode extends ItemNode {
	public ColumnNode(DocBuilder doc) {
		super(doc, "参数");
	}

	public ArrayList children() throws HgException {
		ArrayList params = new ArrayList();
		ArrayList orderParams = doc.getActiveView().getDocument().getOrderParams();
		DocParam param;
		for (int i = 0; i < orderParams.size(); i++) {
			param = (DocParam) orderParams.get(i);
			params.add(new ItemTreeNode(new ParamNode(param)));
		}
		return params;
	}
}
