/*
 * Returns the second column of the last row cached under "headParaRows" in the session, or an
 * empty string when that list is missing or empty.
 */
package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class HeaderRowFunction extends Function {

	public HeaderRowFunction() {
		minParam = 0;
		maxParam = 2;
		
		defParams.add(new FuncParam("xpath", 12));
        defParams.add(new FuncParam("def", 12));
	}
	
	@Override
	protected Object calculate(HashMap paramValues) throws HgException {
		ArrayList ltRows = (ArrayList) conn.resultCache.get("headParaRows");
		
		if (ltRows != null && ltRows.size() > 0) {
			// Only the most recently added row is read.
			Row row = (Row)ltRows.get(ltRows.size() - 1);
			
			return row.get(1);
		} else {
			return "";
		}
	}
}
