/*
 * SQL function that turns an integer code into a one-character VARCHAR string.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * Return the character with the given code
 *
 */
public class FuncChr extends Function {
	public FuncChr() {
		super();
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("ITEM", Types.BIGINT));
	}

	protected Object calculate(HashMap params) throws HgException {
		int i = 0;
		resDataType = Types.VARCHAR;
		i = ValueConverter.toIntOrZero(params.get("ITEM"));
		// The int is narrowed to char, which keeps its low 16 bits, so 65 gives "A" and 65601
		// (65536 + 65) also gives "A".
		return String.valueOf((char) i);
	}
}
