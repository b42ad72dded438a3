package com.hg.appdb;

import com.hg.sql.QueryContext;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class BinSource extends FileDbSource {

	public BinSource(String dsName, String fileName, AppDatabase db) {
		super(dsName, fileName, db);
		// Set after the super call so this type tag is the one the object keeps.
		this.type = "BIN";
	}

	/**
	 * The context must be an AppDatabase, and the parameter map passed on is always empty; the new
	 * set is registered under this source's name and the given set name.
	 */
	@Override
	public void execute(QueryContext context, String name, ArrayList columns) throws HgException {
		// The dataset is created and registered through the context.
		HashMap params = new HashMap();
		((AppDatabase)context).createTable(this.name, name, columns, params);
	}

}
