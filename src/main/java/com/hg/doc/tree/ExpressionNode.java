/*
 * Node built from a dom4j element. It shows the element's name attribute and carries its value
 * attribute as the expression. children() turns each child element into another ExpressionNode,
 * marked as a leaf when that element has no children of its own, so the XML nesting maps directly
 * onto the tree.
 */
package com.hg.doc.tree;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

public class ExpressionNode extends ItemNode {
	private Element element;
	public String value;

	public ExpressionNode(Element el, String label, String value, boolean leaf) {
		super();
		this.element = el;
		this.label = label;
		this.value = value;
		this.leaf = leaf;
	}

	public ArrayList children() throws HgException {
		ArrayList children = new ArrayList();
		String name;
		Iterator rows;
		try {
			rows = element.elementIterator();
			while (rows.hasNext()) {
				Element child = (Element)rows.next();
				name = child.attributeValue("name");
				children.add(new ItemTreeNode(new ExpressionNode(child, child.attributeValue("name"),
						child.attributeValue("value"), !child.elementIterator().hasNext())));
			}
			return children;
		} catch (Exception e) {
			return children;
		}
	}

	public String getExpression() {
		return value;
	}
}
