/*
 * Implements the Rtrim SQL function: it reads the single str argument, defaulting to an empty
 * string, and returns it with trailing characters removed by Base64Codec.stripTrailing, typed
 * VARCHAR.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.Base64Codec;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>字符串右边去空格</p>
 * <p>Rtrim(string)</p>
 */
public class FuncRtrim extends Function {
	public FuncRtrim() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("str", Types.VARCHAR));
	}

	public Object calculate(HashMap vars) throws HgException {
		String str = MapValues.getString(vars, "str", "");
		this.resDataType = Types.VARCHAR;
		return Base64Codec.stripTrailing(str);
	}
}
