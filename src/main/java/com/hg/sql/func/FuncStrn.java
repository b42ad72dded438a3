/*
 * Returns str repeated n times by Base64Codec.repeat.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>将字符串str重复n次构成新字符串</p>
 * <p>Strn(str,n)</p>
 */
public class FuncStrn extends Function {
	public FuncStrn() {
		minParam = 2;
		maxParam = 2;
		defParams.add(new FuncParam("str", Types.VARCHAR));
		defParams.add(new FuncParam("n", Types.DOUBLE));

	}

	protected Object calculate(HashMap vars) throws HgException {
		String s = MapValues.getString(vars, "str", "");
		// n is read as an int through MapValues.getInt and defaults to 0 when the argument is
		// absent.
		int n = MapValues.getInt(vars, "n", 0);
		return Base64Codec.repeat(s, n);
	}
}
