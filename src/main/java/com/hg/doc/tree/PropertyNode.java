/*
 * Leaf item holding a label and a fixed expression, which it returns for dropping into a document.
 */
package com.hg.doc.tree;

/**
 * 属性或字段的叶子节点，表达式即拖放到文档中的内容
 */
public class PropertyNode extends ItemNode {
	private String expression;

	public PropertyNode(String label, String expression) {
		super(label);
		this.expression = expression;
		this.leaf = true;
	}

	public String getExpression() {
		return expression;
	}
}
