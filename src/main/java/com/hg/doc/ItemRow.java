package com.hg.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/** A row of text runs and embedded views with a fixed height. */
public class ItemRow {
	
	/** Row bounds (width). */
	public int width = 0;
	
	/** Row bounds (top). */
	public int top = 0;
	
	/** Row bounds (height). */
	public int height = 20;
	
	/// Reference to the text context.
	public TextFlow document;
	
	/** Reference to the prefix text run. */
	public TextRun prefix = null;
	
	/** Row contents. */
	public ArrayList items = new ArrayList();
	
	/** Horizontal offset. */
	public int offsetX = 0;
	
	// -- Construction --------------------------------------------------
	
	/** Creates a new item row.
	 * 
	 * @param doc - reference to the text context 
	 */
	public ItemRow(TextFlow doc) {
		document = doc;
	}
	
	/** Creates a new item row.
	 * 
	 * @param doc - reference to the text context 
	 * @param runs - item collection
	 * @param height - row height
	 */
	public ItemRow(TextFlow doc, ArrayList runs, int height) {
		document = doc;
		items = runs;
		this.height = height;
	}
	
	
	// -- Operations ----------------------------------------------------
	
	/** Paints the row at its current top position.
	 * 
	 * @param g - graphics context
	 * @param x - left edge
	 */
	public void paint(Graphics g, int x) {
		paintAt(g, x, top);
	}
	
	/** Paints the row at a relative position.
	 * 
	 * @param g - graphics context
	 * @param x - left edge
	 * @param y - upper edge
	 */
	public void paintAt(Graphics g, int x, int y) {
		if (document.paragraphData.backColor != null) {
			g.setColor(document.paragraphData.backColor);
			// The background starts after the paragraph spacing and spans the full line width, not
			// just the items.
			g.fillRect(document.context.toPixels(document.getSpacing()) + x, y, document.lineWidth, height);
		}
		int o = x + offsetX;
		if (prefix != null) {
			prefix.paint((Graphics2D)g, o, y, height);
			o += prefix.getRunWidth();
		}
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof TextRun) {
				((TextRun)item).paint((Graphics2D)g, o, y, height);
				o += ((TextRun)item).getRunWidth();
			}
			else {
				DocView cf = (DocView)item;
				// Null or unknown align leaves shift at 0, so the view sits on the row bottom.
				// "top" shifts by height minus view height, putting its top at y. "center" shifts
				// by half that: a 20 row and 10 view give 5.
				int shift = 0;
				if (cf.cell.align != null) {
					if (cf.cell.align.equals("top"))
						shift = (height - cf.getHeight());
					else if (cf.cell.align.equals("center"))
						shift = (height - cf.getHeight()) / 2;
				}
				// The view's bottom edge sits on the row's bottom edge, raised by shift; it is
				// offset by the context margin so the view's margin falls outside the row.
				cf.setBounds(o - document.context.margin(), y + document.context.margin() + height - cf.getHeight() - shift, cf.getWidth(), cf.getHeight());
				cf.print(g.create(o - document.context.margin(), y + document.context.margin() + height - cf.getHeight() - shift, cf.getWidth(), cf.getHeight()));
				
				// paint functional extensions (eg. baseline for charts)
				if (cf instanceof ChartField) {
					ChartPainter p = (ChartPainter)((ChartField)cf).cell;
					// The chart baseline is converted to pixels at half its value and drawn below
					// the view's raised position.
					p.paint((Graphics2D)g, o, y + document.context.margin() * 2 + height - cf.getHeight() - shift - document.context.toPixels(p.baseline / 2.0));
				}
				// Views advance by their width less both margins, because their margins overlap
				// neighbours. A 50 wide view with margin 2 advances 46.
				o += ((DocView)item).getWidth() - document.context.margin() * 2;
			}
		}
	}
	
	/** Returns the remaining items from the caret and removes the following items from this row.
	 * 
	 * @param run - run index from which to remove
	 * @param charIndex - char offset from where to remove
	 * @return - removed items from run
	 */
	public ArrayList removeFrom(int run, int charIndex) {
		ArrayList result = new ArrayList();
		// Only a text run is split at charIndex. Any other item goes into the result only when the
		// caret is before it.
		Object item = items.get(run); 
		if (item instanceof TextRun) {
			result.add(((TextRun)item).splitAt(charIndex));
		}
		// a non-text item is taken only when the caret is before it
		else if (charIndex == 0)
			result.add(items.get(run));
		
		for (int i = run + 1; i < items.size(); i++)
			result.add(items.get(i));
		
		// Each removal shifts the rest down, so index run + 1 is removed until the row ends there.
		// Item run itself stays in the row.
		int i = run + 1;
		while (i < items.size())
			items.remove(i);
		
		return result;
	}
	
	
	/** Returns the caret bounds at the given run and offset, relative to the pane.
	 * 	
	 * @param run - run index
	 * @param offset - char offset within the run
	 * @return - caret bounds
	 */
	public Rectangle getBounds(int run, int offset) {
		int o = offsetX;
		if (prefix != null) {
			o += prefix.getRunWidth();
		}
		for (int i = 0; i < run; i++) {
			Object item = items.get(i);
			if (item instanceof TextRun)
				o += ((TextRun)item).getRunWidth();
			else
				o += ((DocView)item).getWidth() - document.context.margin() * 2;
		}
		Object item = items.get(run);
		if (item instanceof TextRun)
			o += ((TextRun)item).getTextWidth(0, offset);
		else
			o += ((DocView)item).getWidth() - document.context.margin() * 2;
		
		// The caret is 1 pixel wide, spans the row height and uses the row's own top.
		return new Rectangle(o, top, 1, height);
	}
	
	/** Resets ready state of all items in this row.
	 * 
	 */
	public void reset() {
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof DocView)
				((DocView)item).ready = false;
		}
	}
	
}
