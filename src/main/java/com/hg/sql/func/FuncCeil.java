/*
 * SQL function that rounds its numeric argument up to the next whole number and returns it as a
 * BIGINT Long.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * Round the value up and return the long value
 *
 */
public class FuncCeil extends Function {
	public FuncCeil() {
		super();
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("ITEM", Types.DOUBLE));
	}

	protected Object calculate(HashMap params) throws HgException {
		double d = 0;
		long rd; //round up
		resDataType = Types.BIGINT;
		// Input that does not convert to a number becomes 0 and gives 0. For example, 2.1 gives 3
		// and -2.1 gives -2.
		d = ValueConverter.toDoubleOrZero(params.get("ITEM"));
		// Java's narrowing cast turns NaN into 0 and clamps values beyond the long range to
		// Long.MIN_VALUE or Long.MAX_VALUE.
		rd = (long) Math.ceil(d);
		return new Long(rd);
	}
}
