/*
 * Returns a string of n space characters, typed VARCHAR.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>生成n个空白字符</p>
 * <p>Space(n)</p>
 */
public class FuncSpace extends Function {
	public FuncSpace() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("n", Types.DOUBLE));
	}

	protected Object calculate(HashMap vars) throws HgException {
		// n is read as an int; a zero or negative n skips the loop and yields an empty string.
		int n = MapValues.getInt(vars, "n", 0);
		this.resDataType = Types.VARCHAR;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < n; i++) {
			s.append(' ');
		}
		return s.toString();
	}
}
