package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.HashMap;

/**
 * Row count of the data if it is a row set, otherwise 1.
 * 
 */
public class FuncCount extends GroupFunction {
	protected Object calculate(HashMap params) throws HgException {
		resDataType = Types.BIGINT;
		// For dataStyle 2 the size of the row set is returned, which may be 0. Otherwise the count
		// is 1.
		if (dataStyle == 2) {
			return new Long(((RowSet) data).size());
		} else {
			return new Long(1);
		}
	}
}
