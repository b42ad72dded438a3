/*
 * A Rectangle copied from another, with a static scan over a list of such rects.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.util.ArrayList;

public class FrameRect extends Rectangle
{
	public FrameRect(Rectangle r)
	{
		super(r);
	}

	public static boolean isBlocked(ArrayList startScanRects, Rectangle rect)
	{
		boolean isBlocked = false;

		return isBlocked;
	}

	public static FrameRect findLeftmostAt(ArrayList startScanRects, int startScanX, int startScanY, int height)
	{
		FrameRect startRect = null;

		// find the leftmost rect
		for (int i = 0; i < startScanRects.size(); i++)
		{
			FrameRect startRect2 = (FrameRect) startScanRects.get(i);

			// Accepts rects at or right of startScanX whose span overlaps [startScanY, startScanY
			// + height); e.g. scan y 50, height 10 accepts a rect from y 40 to 55. Ties keep the
			// earlier rect.
			if (startRect2.x >= startScanX && startRect2.y < startScanY + height && startRect2.y + startRect2.height > startScanY)
			{
				if (startRect == null || startRect.x > startRect2.x)
					startRect = startRect2;
			}

			// drop rects that end above the scan line
			if (startRect2.y + startRect2.height < startScanY)
			{
				// Edits the caller's list; i-- keeps the next rect from being skipped.
				startScanRects.remove(i);
				i--;
			}
		}

		return startRect;
	}
}
