package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/** A document view for a query field.
 *
 */
public class DocumentQueryPanel extends DocView {

	/** Editor of the query field. */
	public TableEditor source;
	
	/** Creates a new document query field.
	 *
	 * @param builder - builder context
	 * @param cell - document cell
	 */
	public DocumentQueryPanel(DocBuilder builder, TableCell cell) {
		super(builder, cell);
	}
	
	/** Paints the cell inside a black frame. */
	@Override
	protected void paintContent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		// The inner rectangle leaves a margin on every side. The extra 1 is removed so the frame's
		// right and bottom lines stay inside the view.
		Rectangle r = new Rectangle(editor.margin(), editor.margin(), getWidth() - editor.margin() * 2 - 1, getHeight() - editor.margin() * 2 - 1);
		// The cell paints into a child context, so its coordinates start at the frame's corner.
		model.paint2((Graphics2D)g2.create(r.x, r.y, r.width, r.height));
		g2.setColor(Color.BLACK);
		g2.draw(r);

		if (selected) {
			paintSelection(g2);
		}
	}
	
	/** Returns a row set with all available rows for this query field.
	 *
	 * @param session - login session
	 * @return - row set
	 * @throws HgException - query exception
	 */
	public RowSet query(Session session) throws HgException {
		// The cell passed to the constructor must be a TableCell or this cast fails.
		return ((TableCell)cell).getRowSet(session);
	}
	
	/** Handle mouse pressed event in the Document  */
	@Override
	protected void mousePressed(MouseEvent e) {
		super.mousePressed(e);
	}
}
