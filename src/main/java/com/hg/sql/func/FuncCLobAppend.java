/*
 * SQL function that opens the CLOB named by its id parameter through ClobAccess and appends the
 * text value, optionally at an offset. It returns an empty string.
 */
package com.hg.sql.func;

import com.hg.sql.ClobAccess;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLobAppend extends Function {
	public FuncCLobAppend() {
		super();
		minParam = 2;
		maxParam = 3;
		defParams.add(new FuncParam("id", Types.VARCHAR));
		defParams.add(new FuncParam("value", Types.BIGINT));
		defParams.add(new FuncParam("offset", Types.BIGINT));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String id = MapValues.getString(params, "id", "");
		ClobAccess clb = new ClobAccess(id);
		
		// When the third parameter is omitted, -1 is passed as the offset, and ClobAccess.append
		// decides what that means.
		clb.append(MapValues.getString(params, "value", ""), MapValues.getLong(params, "offset", -1));
		// The function has no real result, so it reports VARCHAR to match the empty string it
		// returns.
		resDataType = Types.VARCHAR;
		return "";
	}

}
