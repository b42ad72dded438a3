/*
 * Returns the sign of a number as a BIGINT -1, 0 or 1.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>取数字的符号</p>
 * <p>Sign(num)</p>
 * <p>根据number返回-1、0、1，当number大于0时返回1，等于0时返回0，小于0时返回-1</p>
 */
public class FuncSign extends Function {
	public FuncSign() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("val", Types.BIGINT));
	}

	protected Object calculate(HashMap vars) throws HgException {
		// The value is read as a double, so fractions keep their sign: -0.4 gives -1. NaN fails
		// both tests and also gives -1.
		double a = MapValues.getDouble(vars, "val", 0);
		this.resDataType = Types.BIGINT;
		if (a > 0) {
			return new Long(1);
		} else if (a == 0) {
			return new Long(0);
		} else {
			return new Long( -1);
		}
	}
}
