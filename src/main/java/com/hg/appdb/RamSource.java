package com.hg.appdb;

import com.hg.sql.DataSource;
import com.hg.sql.QueryContext;
import com.hg.util.HgException;

import java.util.ArrayList;

public class RamSource extends DataSource {

	public RamSource(String dsName) {
		this.dsName = dsName;
		this.sourceType = "RAM";
	}

	@Override
	public void execute(QueryContext context, String name, ArrayList columns) throws HgException {
		// This RamDataset is built and never used; the dataset is actually created through the
		// context.
		RamDataset ram = new RamDataset(name, this, columns);
		((AppDatabase)context).createRamDataset(name, this.dsName, columns);
	}

}
