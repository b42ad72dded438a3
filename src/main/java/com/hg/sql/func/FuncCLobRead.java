/*
 * SQL function that reads part of the CLOB named by id through ClobAccess.read and returns
 * whatever that call yields.
 */
package com.hg.sql.func;

import com.hg.sql.ClobAccess;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

public class FuncCLobRead extends Function {
	public FuncCLobRead() {
		super();
		minParam = 1;
		maxParam = 3;
		defParams.add(new FuncParam("id", Types.VARCHAR));
		defParams.add(new FuncParam("start", Types.BIGINT));
		defParams.add(new FuncParam("len", Types.BIGINT));
	}

	protected Object calculate(HashMap params) throws HgException {
		String id = MapValues.getString(params, "id", "");
		ClobAccess clb = new ClobAccess(id);

		// An omitted start defaults to 0 and an omitted len to -1, so a call with only an id
		// becomes read(0, -1).
		return clb.read(MapValues.getLong(params, "start", 0), MapValues.getLong(params, "len", -1));
	}

}
