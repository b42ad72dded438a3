/*
 * Converts str to an int with MapValues.getInt, defaulting to 0, and returns it widened to a Long
 * typed BIGINT.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>将数字字符串转换成整数</p>
 */
public class FuncToInt extends Function {
	public FuncToInt() {
		minParam = 1;
		defParams.add(new FuncParam("str", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		int n = MapValues.getInt(vars, "str", 0);
		this.resDataType = Types.BIGINT;
		return new Long(n);
	}
}
