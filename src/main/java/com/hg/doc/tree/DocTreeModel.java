/*
 * Tree model rooted at a GuideRootNode for the document. The root's children are loaded at
 * construction, and an HgException from that load is ignored.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

public class DocTreeModel extends DefaultTreeModel {
	public DocTreeModel(DocBuilder doc) {
		super(new ItemTreeNode(new GuideRootNode(doc)));
		ItemTreeNode root = (ItemTreeNode) this.getRoot();
		try {
			root.loadChildren();
		} catch (HgException e) {
		}
	}
}
