/*
 * SQL function that returns the cotangent of its numeric argument as a DOUBLE.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * Return the cotangent of the value
 *
 */
public class FuncCot extends Function {
	public FuncCot() {
		super();
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("d", Types.DOUBLE));
	}

	protected Object calculate(HashMap params) throws HgException {
		double d = 0;
		d = MapValues.getDouble(params, "d", 0);
		resDataType = Types.DOUBLE;
		// The value is computed as 1 / tan(d). For d = 0, tan gives 0.0, and double division
		// yields positive Infinity rather than an exception.
		return new Double(1 / (Math.tan(d)));
	}
}
