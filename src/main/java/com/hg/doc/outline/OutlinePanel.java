/*
 * Side panel holding a toolbar and a scrollable JTree of a document's outline. It starts with an
 * empty model; loadDoc swaps in a model built by ParaNode.buildTree and then expands every row.
 */
package com.hg.doc.outline;

import com.hg.doc.ParaNode;
import com.hg.doc.XDoc;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;

public class OutlinePanel extends JPanel {
	public JToolBar toolBar = new JToolBar("大纲");
	public JTree tree;

	public XDoc doc;

	public OutlinePanel() {
		super(new BorderLayout());
		this.toolBar.setRollover(true);
		this.add(this.toolBar, BorderLayout.NORTH);
		this.tree = new JTree(new OutlineModel(new ArrayList()));
		this.add(new JScrollPane(this.tree), BorderLayout.CENTER);
	}

	public void loadDoc(XDoc doc) {
		this.doc = doc;
		this.tree.setModel(new OutlineModel(ParaNode.buildTree(this.doc)));
		// getRowCount grows as rows expand, and the bound is read again on each pass, so the loop
		// also reaches rows revealed by earlier expansions.
		for (int i = 0; i < this.tree.getRowCount(); i++) {
			this.tree.expandRow(i);
		}
	}

	public boolean hasNodes() {
		// With the root shown as a row, more than one row means at least one outline entry is
		// visible.
		if (tree.getRowCount() > 1) {
			return true;
		}
		else {
			return false;
		}
	}
}
