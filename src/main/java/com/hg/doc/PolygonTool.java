/*
 * Edits a polygon element on screen by changing its point list directly. Points are stored in
 * logical units and shown at toPixels of them plus one handle size on each axis; mouse positions
 * are converted back with toLogical after that offset is subtracted. With neither mode flag set,
 * pressing on a point's handle and then dragging or releasing moves that point. addMode appends
 * points on clicks, and while dragging at intervals of more than 250 ms. clearMode deletes the
 * point under a click, or every point inside the rubber band while dragging. Point edits rewrite
 * pointsText through updatePointsText and repaint.
 */
package com.hg.doc;

import com.hg.swing.Resource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

/**
 * 多边形图形的编辑视图
 */
public class PolygonTool extends DocView {
	public static Cursor editCursor = Resource.getCursor("edit");
	public static Cursor clearCursor = Resource.getCursor("clear");
	/**
	 * addMode is checked first in every handler, so it wins when both flags are true.
	 */
	public boolean clearMode = false;
	public boolean addMode = false;
	/**
	 * Time of the last added point, used to space out points added while dragging.
	 */
	private long lastAddTime = System.currentTimeMillis();
	public PolygonTool(DocBuilder editor, PolygonElement model) {
		super(editor, model);
	}

	public PolygonTool(DocBuilder editor, XDoc doc) {
		this(editor, new PolygonElement(doc));
	}

	protected DocView createCopy() {
		return new PolygonTool(editor, (PolygonElement) model.clone());
	}
	
	protected String getIconName() {
		return "polygon";
	}
	
	/**
	 * Shifts the model shape by the handle size so it lines up with the handles drawn around the
	 * points.
	 */
	protected Shape getTransformedShape(Graphics2D g2) {
		Shape shape = model.getBaseShape(g2);
		AffineTransform translate = new AffineTransform();
		translate = new AffineTransform();
		translate.translate(editor.getHandleSize(), editor.getHandleSize());
		return translate.createTransformedShape(shape);
	}
	
	/**
	 * Hit test: a point's pixel position, offset by the handle size, must lie within one handle
	 * size of dragStart on both axes. With a handle size of 4 and a point shown at (24,34), a
	 * dragStart of (27,31) hits. The first hit in list order gets the hand cursor; a miss defers
	 * to the base view.
	 */
	protected void updateCursor(MouseEvent e) {
		if(addMode) {
			setCursor(editCursor);
			return;
		}
		else if(clearMode) {
			setCursor(clearCursor);
			return;
		}
		
		boolean cursorChanged = false;
		PolygonElement polygon = (PolygonElement) model;
		if(polygon.points != null && polygon.points.size() > 0) {
			Point point = new Point();
			for (int i = 0; i < polygon.points.size(); i++) {
				point.setLocation((Point) polygon.points.get(i));
				point.setLocation(
					editor.toPixels(point.x) + editor.getHandleSize(), 
					editor.toPixels(point.y) + editor.getHandleSize()
				);
				if(point.x >= dragStart.x - editor.getHandleSize() && point.x <= dragStart.x + editor.getHandleSize()
					&& point.y >= dragStart.y - editor.getHandleSize() && point.y <= dragStart.y + editor.getHandleSize()
				) {
					this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					cursorChanged = true;
					repaint();
					break;
				}
			}
		}
		if(!cursorChanged) {
			super.updateCursor(e);
		}
	}
		
	/**
	 * In normal mode, a release near a point moves that point to the release position and
	 * refreshes the active object; otherwise the base view handles the release. The rubber band is
	 * switched off in every mode.
	 */
	protected void handleRelease(int x, int y, MouseEvent e) {
		if(!addMode && !clearMode) {
			boolean cursorChanged = false;
			PolygonElement polygon = (PolygonElement) model;
			if(polygon.points != null && polygon.points.size() > 0) {
				Point point = new Point();
				for (int i = 0; i < polygon.points.size(); i++) {
					point.setLocation((Point) polygon.points.get(i));
					point.setLocation(
						editor.toPixels(point.x) + editor.getHandleSize(), 
						editor.toPixels(point.y) + editor.getHandleSize()
					);
					if(point.x >= dragStart.x - editor.getHandleSize() && point.x <= dragStart.x + editor.getHandleSize()
						&& point.y >= dragStart.y - editor.getHandleSize() && point.y <= dragStart.y + editor.getHandleSize()
					) {
						this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						((Point) polygon.points.get(i)).setLocation(
							editor.toLogical(x - editor.getHandleSize()), 
							editor.toLogical(y - editor.getHandleSize())
						);
						polygon.updatePointsText();
						editor.setActiveObjectAndRefresh(editor.getActiveOrView(), true);
						cursorChanged = true;
						repaint();
						break;
					}
				}
			}
			if(!cursorChanged) {
				super.handleRelease(x, y, e);
			}
		}
		rubberBand.setActive(false);
	}
	
	/**
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics g) {
		// Handles are drawn only while the view has focus: a circle of one handle size radius
		// around each point, green for the first point and yellow for the rest.
		super.paintComponent(g);
		if (!hasFocus()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		PolygonElement polygon = (PolygonElement) model;
		if(polygon.points != null && polygon.points.size() > 0) {
			g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			Point point = new Point();
			Ellipse2D ellipse = new Ellipse2D.Double();
			for (int i = 0; i < polygon.points.size(); i++) {
				point.setLocation((Point) polygon.points.get(i));
				point.setLocation(
					editor.toPixels(point.x) + editor.getHandleSize(), 
					editor.toPixels(point.y) + editor.getHandleSize()
				);
				ellipse.setFrame(
					point.x - editor.getHandleSize(), 
					point.y - editor.getHandleSize(), 
					editor.getHandleSize() * 2, 
					editor.getHandleSize() * 2
				);
				g2.setColor(i == 0 ? Color.GREEN : Color.YELLOW);
				g2.fill(ellipse);
				g2.setColor(Color.BLACK);
				g2.draw(ellipse);
			}
		}
	}
	
	/**
	 * Moves every point by x,y in logical units; with no points the rewritten text becomes empty.
	 */
	public void translate(int x, int y) {
		PolygonElement polygon = (PolygonElement) model;
		if(polygon.points != null && polygon.points.size() > 0) {
			for (int i = 0; i < polygon.points.size(); i++) {
				Point point = (Point) polygon.points.get(i);
				point.setLocation(point.x + x, point.y + y);
			}
		}
		polygon.updatePointsText();
		repaint();
	}
	

	/**
	 * Point.setLocation with doubles rounds each scaled coordinate to an integer.
	 */
	public void scale(double scale) {
		PolygonElement polygon = (PolygonElement) model;
		if(polygon.points != null && polygon.points.size() > 0) {
			for (int i = 0; i < polygon.points.size(); i++) {
				Point point = (Point) polygon.points.get(i);
				point.setLocation(point.x * scale, point.y * scale);
			}
		}
		polygon.updatePointsText();
		repaint();
	}
	
	/**
	 * @see com.hg.doc.DocView#handleDrag(int, int, java.awt.event.MouseEvent)
	 */
	protected void handleDrag(int x, int y, MouseEvent e) {
		if(addMode) {
			// Drag events arrive often, so a point is added only when more than 250 ms have passed
			// since the last one.
			if(System.currentTimeMillis() - lastAddTime > 250) {
				addPoint(new Point(editor.toLogical(x - editor.getHandleSize()), editor.toLogical(y - editor.getHandleSize())));
			}
			return;
		}
		else if(clearMode) {
			pressPoint = new Point(x, y);
			super.handleDrag(x, y, e);
			PolygonElement polygon = (PolygonElement) model;
			// After the base drag, every point whose handle centre lies inside rubberBand is
			// removed. i is stepped back because each removal shifts the next point into the same
			// slot.
			if(polygon.points != null && polygon.points.size() > 0) {
				Point point = new Point();
				for (int i = 0; i < polygon.points.size(); i++) {
					point.setLocation((Point) polygon.points.get(i));
					point.setLocation(
						editor.toPixels(point.x) + editor.getHandleSize(), 
						editor.toPixels(point.y) + editor.getHandleSize()
					);
					if(rubberBand.contains(point)) {
						//删除点
						polygon.points.remove(i);
						i--;
					}
				}
				polygon.updatePointsText();
				repaint(); 
				return;
			}
		}
		else {
			boolean handled = false;
			int rulerStep = editor.getRulerStep();
			pressPoint = new Point(x, y);
			// Vertex dragging happens only when the ruler step is 0; with any other step the base
			// view takes the drag.
			if(rulerStep == 0) {
				PolygonElement polygon = (PolygonElement) model;
				if(polygon.points != null && polygon.points.size() > 0) {
					Point point = new Point();
					for (int i = 0; i < polygon.points.size(); i++) {
						point.setLocation((Point) polygon.points.get(i));
						point.setLocation(
							editor.toPixels(point.x) + editor.getHandleSize(), 
							editor.toPixels(point.y) + editor.getHandleSize()
						);
						if(point.x >= dragStart.x - editor.getHandleSize() && point.x <= dragStart.x + editor.getHandleSize()
							&& point.y >= dragStart.y - editor.getHandleSize() && point.y <= dragStart.y + editor.getHandleSize()
						) {
							// dragStart follows the cursor so the next drag event still hits the
							// same point, which now sits under the cursor. Without this, the point
							// would be lost once it moved more than one handle size from the
							// original press.
							dragStart.setLocation(x, y);
							((Point) polygon.points.get(i)).setLocation(
								editor.toLogical(x - editor.getHandleSize()), 
								editor.toLogical(y - editor.getHandleSize())
							);
							handled = true;
							polygon.updatePointsText();
							repaint();
							break;
						}
					}
				}
			}
			if(!handled) {
				super.handleDrag(x, y, e);
			}
		}
	}
	private void addPoint(Point p) {
		// Restarts the 250 ms spacing and creates the list if the model has none.
		lastAddTime = System.currentTimeMillis();
		PolygonElement polygon = (PolygonElement) model;
		if(polygon.points == null) {
			polygon.points = new ArrayList();
		}
		polygon.points.add(p);
		polygon.updatePointsText();
		repaint();
	}
	protected void handleClick(int x, int y, MouseEvent e) {
		if(addMode) {
			addPoint(new Point(editor.toLogical(x - editor.getHandleSize()), editor.toLogical(y - editor.getHandleSize())));
			return;
		}
		else if(clearMode) {
			// Only the first point near dragStart is removed; in normal mode a click does nothing
			// here.
			PolygonElement polygon = (PolygonElement) model;
			if(polygon.points != null && polygon.points.size() > 0) {
				Point point = new Point();
				for (int i = 0; i < polygon.points.size(); i++) {
					point.setLocation((Point) polygon.points.get(i));
					point.setLocation(
						editor.toPixels(point.x) + editor.getHandleSize(), 
						editor.toPixels(point.y) + editor.getHandleSize()
					);
					if(point.x >= dragStart.x - editor.getHandleSize() && point.x <= dragStart.x + editor.getHandleSize()
						&& point.y >= dragStart.y - editor.getHandleSize() && point.y <= dragStart.y + editor.getHandleSize()
					) {
						//删除点
						polygon.points.remove(i);
						polygon.updatePointsText();
						repaint(); 
						break;
					}
				}
			}
		}
	}
	public void setSideCount(int n) {
		PolygonElement polygon = (PolygonElement) model;
		// Empties the point list and stores n as text, so getBaseShape draws a regular n-sided
		// polygon fitted to the element size.
		polygon.points = new ArrayList();
		polygon.pointsText = String.valueOf(n);
		editor.setActiveObjectAndRefresh(this, true);
		repaint();
	}
}
