/*
 * SQL function that cuts the CLOB named by id to the given length through ClobAccess and returns
 * an empty VARCHAR.
 */
package com.hg.sql.func;

import com.hg.sql.ClobAccess;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLobTruncate extends Function {
	public FuncCLobTruncate() {
		super();
		minParam = 2;
		maxParam = 2;
		defParams.add(new FuncParam("id", Types.VARCHAR));
		defParams.add(new FuncParam("length", Types.BIGINT));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String id = MapValues.getString(params, "id", "");
		ClobAccess clb = new ClobAccess(id);
		
		// Both parameters are declared required; -1 is only the fallback MapValues returns when no
		// length value is found.
		clb.truncate(MapValues.getLong(params, "length", -1));
		resDataType = Types.VARCHAR;
		return "";
	}
}
