/*
 * Tests whether str begins with cstr and returns the answer as a BOOLEAN result. Both arguments
 * default to an empty string, and an empty cstr always yields true under String.startsWith.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>返回str中是否以cstr开始</p>
 * <p>StartWith(str,cstr)</p>
 */
public class FuncStartWith extends Function {
	public FuncStartWith() {
		minParam = 2;
		maxParam = 2;
		defParams.add(new FuncParam("str", Types.VARCHAR));
		defParams.add(new FuncParam("cstr", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String str = MapValues.getString(vars, "str", "");
		String cstr = MapValues.getString(vars, "cstr", "");
		this.resDataType = Types.BOOLEAN;
		return str.startsWith(cstr);
	}
}
