/*
 * SQL function that cuts the BLOB named by id to the given length through BlobWriter and returns
 * an empty VARCHAR.
 */
package com.hg.sql.func;

import com.hg.sql.BlobWriter;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

public class FuncBLobTruncate extends Function {
	public FuncBLobTruncate() {
		super();
		minParam = 2;
		maxParam = 2;
		defParams.add(new FuncParam("id", Types.VARCHAR));
		defParams.add(new FuncParam("length", Types.BIGINT));
	}

	protected Object calculate(HashMap params) throws HgException {
		String id = MapValues.getString(params, "id", "");
		BlobWriter blw = new BlobWriter(id);

		// Both parameters are declared required; -1 is only the fallback MapValues returns when no
		// length value is found.
		blw.truncate(MapValues.getLong(params, "length", -1));
		resDataType = Types.VARCHAR;
		return "";
	}
}
