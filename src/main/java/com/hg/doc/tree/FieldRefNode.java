/*
 * Leaf for one data set reference, labelled with its name. Its expression is s('name'), e.g.
 * s('orders') for a set named orders.
 */
package com.hg.doc.tree;

import com.hg.doc.DataSetRef;

public class FieldRefNode extends ItemNode {
	public DataSetRef item;

	public FieldRefNode(DataSetRef item) {
		label = item.name;
		this.item = item;
		this.leaf = true;
	}

	public String getExpression() {
		return new StringBuffer("s('").append(item.name).append("')").toString();
	}
}
