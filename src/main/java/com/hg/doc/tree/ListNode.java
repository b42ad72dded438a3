/*
 * Tree branch that lists the data sets in the active document's rowSetMap, one FieldRefNode each.
 * Only the map values are used, and they come in HashMap iteration order, which is unspecified.
 */
package com.hg.doc.tree;

import com.hg.doc.DataSetRef;
import com.hg.doc.DocBuilder;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class ListNode extends ItemNode {
	public ListNode(DocBuilder doc) {
		super(doc, "数据集");
	}

	public ArrayList children() throws HgException {
		ArrayList children = new ArrayList();
		HashMap map = doc.getActiveView().getDocument().rowSetMap;
		for (Object value : map.keySet()) {
			DataSetRef ref = (DataSetRef) map.get(value);
			children.add(new ItemTreeNode(new FieldRefNode(ref)));
		}
		return children;
	}
}
