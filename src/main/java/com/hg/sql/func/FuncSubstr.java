/*
 * Returns a substring by 1-based character position start and length count, clamping instead of
 * throwing when the range runs past either end.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>取子字符串</p>
 * <p>Substr(str,m,n)</p>
 * <p>用字符的个数表示</p>
 */
public class FuncSubstr extends Function {
	public FuncSubstr() {
		minParam = 2;
		maxParam = 3;
		defParams.add(new FuncParam("str", Types.VARCHAR));
		defParams.add(new FuncParam("start", Types.BIGINT));
		defParams.add(new FuncParam("count", Types.BIGINT));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String str = MapValues.getString(vars, "str", "");
		int start = MapValues.getInt(vars, "start", 0);
		int count = MapValues.getInt(vars, "count", -1);
		// A negative start counts from the end: for 'abcdef', start -2 becomes 6-2+1=5, so the
		// result begins at 'e'. Anything still below 1 is set to 1.
		if (start < 0) {
			start = str.length() + start + 1;
		}
		if (start <= 0) {
			start = 1;
		}
		this.resDataType = Types.VARCHAR;
		// A count of zero or less, including the default -1, takes everything from start to the
		// end.
		if (count > 0) {
			if (str.length() > start - 1) {
				if (str.length() > start - 1 + count) {
					return str.substring(start - 1, start - 1 + count);
				}
				return str.substring(start - 1);
			} else {
				return "";
			}
		} else {
			if (str.length() > start - 1) {
				return str.substring(start - 1);
			} else {
				return "";
			}
		}
	}
}
