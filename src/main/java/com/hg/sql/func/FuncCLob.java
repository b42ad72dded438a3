/*
 * SQL function that creates a new CLOB under LobStore.getRoot(), writes the optional value into it
 * and returns the new CLOB's name for later calls to use as its id.
 */
package com.hg.sql.func;

import com.hg.sql.ClobAccess;
import com.hg.sql.FuncParam;
import com.hg.sql.LobStore;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLob extends Function {
	public FuncCLob() {
		super();
		minParam = 0;
		maxParam = 1;
		defParams.add(new FuncParam("value", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		ClobAccess clb = new ClobAccess(LobStore.getRoot());
		String src = MapValues.getString(params, "value", "");
		// An empty or missing value skips the write and leaves the new CLOB without written
		// content.
		if (src.length() > 0) {
			clb.write(src);
		}
		return clb.name;
	}
}
