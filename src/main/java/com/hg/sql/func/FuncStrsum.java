/*
 * Group function that concatenates every value of the str column, in row order, into one VARCHAR.
 * When a sep column is given, its value is inserted between neighbours.
 */
package com.hg.sql.func;

import com.hg.data.TypedStorage;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>求字符串累加和</p>
 * <p>Strsum(str[,sep])</p>
 */
public class FuncStrsum extends GroupFunction {
	public FuncStrsum() {
		minParam = 1;
		maxParam = 3;
		defParams.add(new FuncParam("str", Types.VARCHAR));
		defParams.add(new FuncParam("sep", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		StringBuffer r = new StringBuffer();
		TypedStorage a = (TypedStorage) vars.get("str");
		TypedStorage sp = (TypedStorage) vars.get("sep");
		for (int i = 0; i < a.size(); i++) {
			// The separator placed before row i is taken from sep at that same row, so no
			// separator comes before the first value.
			if (sp != null) {
				if (i > 0) {
					r.append(sp.getObj(i));
				}
			}
			r.append(a.getObj(i));
		}
		this.resDataType = Types.VARCHAR;
		return r.toString();
	}
}
