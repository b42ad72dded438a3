/*
 * Keeps a shape view's two end points on opposite corners of its on-screen bounds. The constructor
 * sizes the view from the painter's points and records which diagonal they lie on. Later, every
 * setBounds() outside the constructor rewrites the points from the new bounds through
 * recalcCorners(). flip() only changes the orientation, so the points follow the next time the
 * bounds are set.
 */
package com.hg.doc;

/**
 * Shape view whose two end points sit on opposite corners of its bounds,
 * with the orientation telling which corners they are.
 */
public class ChartField extends DocView
{
	private static final int ORIENTATION_0 = 0;
	private static final int ORIENTATION_1 = 1;
	private static final int ORIENTATION_2 = 2;
	private static final int ORIENTATION_3 = 3;

	/**
	 * One of the four ORIENTATION_* values, naming which corner holds point 1 and which holds
	 * point 2; recalcCorners() reads it.
	 */
	public int orientation = 0;
	
	public ChartField(DocBuilder host, XDoc model)
	{
		this(host, new ChartPainter(model));
	}
	
	protected DocView createCopy()
	{
		return new ChartField(editor, (ChartPainter)this.cell.clone());
	}

	public ChartField(DocBuilder host, ChartPainter painter)
	{
		super(host, painter);
		// Uses the shared updating flag so the overridden setBounds() skips recalcCorners(), which
		// would otherwise overwrite the painter's points from the freshly converted bounds before
		// the orientation is known.
		java.awt.Rectangle r = ChartPainter.getBounds(painter);
		updating = true;
		// Widens both sides by a handle border: with a handle size of 3 and a logical width that
		// converts to 100 pixels, the view becomes 106 pixels wide.
		setBounds(host.toPixels(r.x), host.toPixels(r.y), host.toPixels(r.width) + host.getHandleSize() * 2,
				host.toPixels(r.height) + host.getHandleSize() * 2);
		updating = false;
		
		// The tests run in order and use inclusive comparisons, so a zero-length or axis-aligned
		// shape takes the first match; for example x1 == x2 and y1 == y2 gives ORIENTATION_0.
		if (painter.x1 <= painter.x2 && painter.y1 <= painter.y2) {
			orientation = ORIENTATION_0;
		}
		else if (painter.x1 >= painter.x2 && painter.y1 >= painter.y2) {
			orientation = ORIENTATION_1;
		}
		else if (painter.x1 <= painter.x2 && painter.y1 >= painter.y2) {
			orientation = ORIENTATION_2;
		}
		else if (painter.x1 >= painter.x2 && painter.y1 <= painter.y2) {
			orientation = ORIENTATION_3;
		}
	}

	/**
	 * Places the end points on the corners of the bounds given by the orientation.
	 */
	protected void recalcCorners()
	{
		ChartPainter painter = (ChartPainter)this.cell;
		// The view's bounds, less the handle border, in document units.
		int hs = editor.getHandleSize();
		java.awt.Rectangle model = new java.awt.Rectangle(editor.toLogical(getX() + hs) - editor.toLogical(hs),
				editor.toLogical(getY() + hs) - editor.toLogical(hs),
				editor.toLogical(getWidth() - hs * 2), editor.toLogical(getHeight() - hs * 2));
		
		// Each branch places the points so that the constructor's tests would give back the same
		// orientation; for a model of (10,20,30,40), ORIENTATION_2 gives point 1 (10,60) and point
		// 2 (40,20).
		if (orientation == ORIENTATION_0) {
			painter.x1 = model.x;
			painter.y1 = model.y;
			painter.x2 = model.x + model.width;
			painter.y2 = model.y + model.height;
		}
		else if (orientation == ORIENTATION_1) {
			painter.x1 = model.x + model.width;
			painter.y1 = model.y + model.height;
			painter.x2 = model.x;
			painter.y2 = model.y;
		}
		else if (orientation == ORIENTATION_2) {
			painter.x1 = model.x;
			painter.y1 = model.y + model.height;
			painter.x2 = model.x + model.width;
			painter.y2 = model.y;
		}
		else {
			painter.x1 = model.x + model.width;
			painter.y1 = model.y;
			painter.x2 = model.x;
			painter.y2 = model.y + model.height;
		}
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		// During the constructor the updating flag is set, so only later bound changes move the
		// end points.
		if (!updating) recalcCorners();
	}
	
	/**
	 * Updates the orientation when the shape is mirrored along a negative axis.
	 */
	public void flip(int x, int y)
	{
		if (x < 0 && y < 0) {
			if (orientation == ORIENTATION_0) orientation = ORIENTATION_1;
			else if (orientation == ORIENTATION_1) orientation = ORIENTATION_0;
		}
		else if (x < 0) {
			// flip horizontally
			if (orientation == ORIENTATION_0) orientation = ORIENTATION_3;
			else if (orientation == ORIENTATION_1) orientation = ORIENTATION_2;
			else if (orientation == ORIENTATION_2) orientation = ORIENTATION_1;
			else orientation = ORIENTATION_0;
		}
		else if (y < 0) {
			// flip vertically
			if (orientation == ORIENTATION_0) orientation = ORIENTATION_2;
			else if (orientation == ORIENTATION_1) orientation = ORIENTATION_3;
			else if (orientation == ORIENTATION_2) orientation = ORIENTATION_0;
			else orientation = ORIENTATION_1;
		}
	}

}
