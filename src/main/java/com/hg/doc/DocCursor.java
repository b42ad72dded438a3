/*
 * Wraps a java.awt.Cursor so it can be passed around as a DocCursor. The static instances give one
 * shared cursor for each of the eight resize directions, plus move and default, and they are
 * created when the class loads.
 */
package com.hg.doc;

import java.awt.Cursor;

class DocCursor {
	static DocCursor nwCursor = new DocCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
	static DocCursor nCursor = new DocCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
	static DocCursor neCursor = new DocCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
	static DocCursor eCursor = new DocCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
	static DocCursor seCursor = new DocCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
	static DocCursor sCursor = new DocCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
	static DocCursor swCursor = new DocCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
	static DocCursor wCursor = new DocCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
	static DocCursor moveCursor = new DocCursor(new Cursor(Cursor.MOVE_CURSOR));
	static DocCursor defaultCursor = new DocCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	/**
	 * The wrapped cursor, set only by the constructor and returned unchanged by getCursor.
	 */
	private Cursor cursor;

	public DocCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public Cursor getCursor() {
		return cursor;
	}
}
