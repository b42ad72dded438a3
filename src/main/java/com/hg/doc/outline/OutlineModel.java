/*
 * Swing tree model whose root wraps a DocListNode built over the given list of paragraphs.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

public class OutlineModel extends DefaultTreeModel {
	public OutlineModel(ArrayList docs) {
		super(new OutlineWrapper(new DocListNode(docs)));
	}
}
