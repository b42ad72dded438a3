/*
 * Holds the rectangle and the visibility flag of a dashed frame drawn over a DocView. drawFrame
 * paints the frame only while it is selected, and changing the selection repaints the owning view.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * 视图内的选择框: 拖动框选或拖动表格线时显示的虚线框.
 */
public class SelectionFrame {
	private final DocView owner;
	private final Rectangle bounds = new Rectangle();
	private boolean selected;

	public SelectionFrame(DocView owner, boolean selected) {
		this.owner = owner;
		this.selected = selected;
	}

	public void setSelected(boolean b) {
		selected = b;
		// Repaints so the frame appears or disappears at once. setBounds does not repaint, so set
		// the bounds before toggling or repaint separately.
		owner.repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setBounds(int x, int y, int w, int h) {
		bounds.setBounds(x, y, w, h);
	}

	public Rectangle getBounds() {
		// Returns a copy, so callers cannot move the frame except through setBounds.
		return new Rectangle(bounds);
	}

	/** 选中时绘制虚线框 */
	public void drawFrame(Graphics g) {
		if (selected) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.GRAY);
			// One-pixel gray line, with dashes of 3 pixels on and 3 off.
			g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{3, 3}, 0));
			g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}
}
