/*
 * Exposes an ExtEleElement's position, size, stroke, fill and string attributes, with empty
 * painting and sizing hooks that subclasses can override.
 */
package com.hg.xdoc;

import com.hg.doc.ExtEleElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * 附加元素。
 */
public class ExtEle {
	private ExtEleElement element;

	/**
	 * Must be called before any getter, since every getter reads through this element.
	 */
	public void setEle(ExtEleElement ele) {
		this.element = ele;
	}

	public int getTop() {
		return element.top;
	}

	public int getLeft() {
		return element.left;
	}

	/**
	 * Padding and margin (the inset) are removed from both sides: width 100 with inset 5 gives 90. getHeight works the same
	 * way.
	 */
	public int getWidth() {
		return element.width - 2 * element.getPaddingTotal();
	}

	public int getHeight() {
		return element.height - 2 * element.getPaddingTotal();
	}

	public double getWeight() {
		return element.weight;
	}

	public Color getColor() {
		return element.color;
	}

	public String getDashStyle() {
		return element.dashStyle;
	}

	public Color getFillColor() {
		return element.fillColor;
	}

	public String getAttribute(String name) {
		return getAttribute(name, "");
	}

	/**
	 * Attribute values are cast to String; an absent attribute gives defaultValue, or an empty
	 * string through the one-argument form.
	 */
	public String getAttribute(String name, String defaultValue) {
		String attr = (String) element.getAttribute(name);
		return attr != null ? attr : defaultValue;
	}

	/**
	 * The default hooks draw nothing, give no shape and give a 0x0 preferred size.
	 */
	public void paint(Graphics g) {
	}

	public Shape getShape(Graphics2D g2d) {
		return null;
	}

	public Dimension getPreferredSize() {
		return new Dimension(0, 0);
	}
}
