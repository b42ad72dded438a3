/*
 * SQL function with no parameters that returns the current session's connection id, typed as
 * VARCHAR.
 */
package com.hg.sql.func;

import com.hg.util.HgException;

import java.sql.Types;
import java.util.HashMap;

/**
 * Return the connection id
 * 
 */
public class FuncConnId extends Function {
	public FuncConnId() {
		super();
		maxParam = 0;
	}

	protected Object calculate(HashMap params) throws HgException {
		resDataType = Types.VARCHAR;
		return conn.connId;
	}
}
