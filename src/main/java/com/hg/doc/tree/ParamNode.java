/*
 * Leaf for one document parameter, labelled with its name. Its expression is p('name'), e.g.
 * p('year').
 */
package com.hg.doc.tree;

import com.hg.doc.DocParam;

public class ParamNode extends ItemNode {
	public DocParam param;

	public ParamNode(DocParam param) {
		label = param.name;
		this.param = param;
		this.leaf = true;
	}

	public String getExpression() {
		return new StringBuffer("p('").append(param.name).append("')").toString();
	}
}
