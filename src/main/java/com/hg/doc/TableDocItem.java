/*
 * A DocView whose model is a DocData; it can be built from an XDoc, refreshes its row set through
 * a Session, and copies itself with a cloned model.
 */
package com.hg.doc;

import com.hg.sql.Session;

import com.hg.data.RowSet;
import com.hg.util.HgException;

public class TableDocItem extends DocView
{
	public TableDocItem(DocBuilder editor, DocData table)
	{
		super(editor, table);
	}

	public RowSet queryRows(Session con) throws HgException
	{
		return ((DocData) model).refreshRowSet(con);
	}

	public TableDocItem(DocBuilder editor, XDoc doc)
	{
		this(editor, new DocData(doc));
	}

	protected DocView createCopy()
	{
		return new TableDocItem(editor, (DocData) model.clone());
	}

	protected String getIconName()
	{
		return "table";
	}
}
