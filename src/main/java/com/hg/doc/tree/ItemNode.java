/*
 * Base for every item in the variable tree. toString gives the label the tree shows, children()
 * supplies subnodes (empty here), isLeaf reports the leaf flag, and getExpression returns the
 * node's expression text, which is null by default.
 */
package com.hg.doc.tree;

import com.hg.doc.DocBuilder;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ItemNode {
	protected DbSession session;
	protected DocBuilder doc;
	public String label = "";
	/**
	 * Defaults to false, so nodes are expandable unless a subclass sets the flag.
	 */
	protected boolean leaf = false;

	public ItemNode() {
	}

	public ItemNode(DocBuilder doc, String label) {
		this.doc = doc;
		this.label = label;
	}

    public ItemNode(String name) {
        this.label = name;
    }

    public String toString() {
		return this.label;
	}

	public ArrayList children() throws HgException {
		return new ArrayList();
	}

	public boolean isLeaf() {
		return leaf;
	}

	public String getExpression() {
		return null;
	}
}
