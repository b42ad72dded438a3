/*
 * Returns the sine of the d argument as a DOUBLE result. Math.sin reads d as radians, and d
 * defaults to 0.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>求正弦值</p>
 * <p>Sin(d)</p>
 */
public class FuncSin extends Function {
	public FuncSin() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("d", Types.DOUBLE));
	}

	protected Object calculate(HashMap vars) throws HgException {
		double d = MapValues.getDouble(vars, "d", 0);
		this.resDataType = Types.DOUBLE;
		return new Double(Math.sin(d));
	}
}
