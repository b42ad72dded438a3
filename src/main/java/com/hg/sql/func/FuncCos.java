/*
 * SQL function that returns the cosine of its numeric argument as a DOUBLE.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * Return the cosine of the value
 *
 */
public class FuncCos extends Function {
	public FuncCos() {
		super();
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("ITEM", Types.DOUBLE));
	}

	protected Object calculate(HashMap params) throws HgException {
		double d = 0;
		double rd;
		resDataType = Types.DOUBLE;
		// The argument is in radians, as Math.cos expects. Input that does not convert to a number
		// becomes 0, which gives 1.0.
		d = ValueConverter.toDoubleOrZero(params.get("ITEM"));
		rd = Math.cos(d);
		return new Double(rd);
	}
}
