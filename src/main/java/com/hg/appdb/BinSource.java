package com.hg.appdb;

import com.hg.sql.QueryContext;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class BinSource extends FileDbSource {

	public BinSource(String dsName, String fileName, AppDatabase db) {
		super(dsName, fileName, db);
		this.sourceType = "BIN";
	}

	@Override
	public void execute(QueryContext context, String name, ArrayList columns) throws HgException {
		// This table is only configured here and never registered; the dataset is created through
		// the context.
		MemoryTable mem = new MemoryTable(name, this, columns);
		mem.name = name;
		HashMap params = new HashMap();
		((AppDatabase)context).createBinDataset(name, this.dsName, columns, params);
	}

}
