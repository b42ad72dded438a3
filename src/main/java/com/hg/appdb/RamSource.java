/*
 * A RAM-type schema for a given data source name; executing it asks the calling context, which
 * must be an AppDatabase, to create a dataset with an empty parameter map.
 */
package com.hg.appdb;

import com.hg.sql.Schema;
import com.hg.sql.QueryContext;
import com.hg.util.HgException;

import java.util.ArrayList;

public class RamSource extends Schema {

	public RamSource(String dsName) {
		this.name = dsName;
		this.type = "RAM";
	}

	@Override
	public void execute(QueryContext context, String name, ArrayList columns) throws HgException {
		// The dataset is created and registered through the context.
		((AppDatabase)context).createTable(this.name, name, columns, new java.util.HashMap());
	}

}
