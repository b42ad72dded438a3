/*
 * Converts the str argument to a DOUBLE with MapValues.getDouble, which yields 0.0 when the
 * argument is absent.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>将字符串转换成double</p>
 */
public class FuncToDouble extends Function {
	public FuncToDouble() {
		minParam = 1;
		defParams.add(new FuncParam("str", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		double n = MapValues.getDouble(vars, "str", 0.00);
		this.resDataType = Types.DOUBLE;
		return new Double(n);
	}
}
