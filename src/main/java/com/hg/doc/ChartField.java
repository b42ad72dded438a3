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

	public int orientation = 0;
	
	public ChartField(DocEditor host, XDoc model)
	{
		this(host, new ChartPainter(model));
	}
	
	protected DocView createCopy()
	{
		return new ChartField(editor, (ChartPainter)this.model.clone());
	}

	public ChartField(DocEditor host, ChartPainter painter)
	{
		super(host, painter);
		
		// Equal coordinates satisfy the first test, so a point or straight line gets orientation
		// 0.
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
		ChartPainter painter = (ChartPainter)this.model;
		
		// With left 10, top 20, width 30, height 40 and orientation 2, the end points are (10,60)
		// and (40,20).
		if (orientation == ORIENTATION_0) {
			painter.x1 = this.model.left;
			painter.y1 = this.model.top;
			painter.x2 = this.model.left + this.model.width;
			painter.y2 = this.model.top + this.model.height;
		}
		else if (orientation == ORIENTATION_1) {
			painter.x1 = this.model.left + this.model.width;
			painter.y1 = this.model.top + this.model.height;
			painter.x2 = this.model.left;
			painter.y2 = this.model.top;
		}
		else if (orientation == ORIENTATION_2) {
			painter.x1 = this.model.left;
			painter.y1 = this.model.top + this.model.height;
			painter.x2 = this.model.left + this.model.width;
			painter.y2 = this.model.top;
		}
		else {
			painter.x1 = this.model.left + this.model.width;
			painter.y1 = this.model.top;
			painter.x2 = this.model.left;
			painter.y2 = this.model.top + this.model.height;
		}
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		// While updating is set, the end points are left as they are.
		if (!updating) recalcCorners();
	}
	
	/**
	 * Updates the orientation when the shape is mirrored along a negative axis.
	 */
	public void flip(int x, int y)
	{
		// A negative x mirrors left to right, a negative y mirrors top to bottom. Here both are
		// negative and only orientations 0 and 1 change.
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
