/*
 * SQL function that takes one id, opens that BLOB through BlobWriter and returns its length boxed
 * as a Long.
 */
package com.hg.sql.func;

import com.hg.sql.BlobWriter;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

public class FuncBLobLength extends Function {
	public FuncBLobLength() {
		super();
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("id", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		BlobWriter blw;
		String id;
		
		id = MapValues.getString(params, "id", "");
		blw = new BlobWriter(id);
		// The long length is boxed so that it fits the Object result of calculate.
		return new Long(blw.length());
	}
}
