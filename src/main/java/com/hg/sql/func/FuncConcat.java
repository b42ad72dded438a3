/*
 * SQL function that joins two string parameters, str1 followed by str2, into one string.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * Combining two character strings
 * 
 */
public class FuncConcat extends Function {
	public FuncConcat() {
		super();
		minParam = 2;
		maxParam = 2;
		defParams.add(new FuncParam("str1", Types.VARCHAR));
		defParams.add(new FuncParam("str2", Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {
		String s1, s2;
		StringBuffer sb;

		sb = new StringBuffer();
		// A value missing from the map is taken as the empty string, so the result is simply the
		// other string.
		s1 = MapValues.getString(params, "str1", "");
		s2 = MapValues.getString(params, "str2", "");

		sb.append(s1);
		sb.append(s2);

		return sb.toString();
	}
}
