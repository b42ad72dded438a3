/*
 * Returns the square root of d as a DOUBLE via Math.sqrt; d defaults to 0, and a negative input
 * gives NaN as Math.sqrt defines.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>求平方根</p>
 * <p>Sqrt(d)</p>
 */
public class FuncSqrt extends Function {
	public FuncSqrt() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("d", Types.DOUBLE));
	}

	protected Object calculate(HashMap vars) throws HgException {
		double d = MapValues.getDouble(vars, "d", 0);
		this.resDataType = Types.DOUBLE;
		return new Double(Math.sqrt(d));
	}
}
