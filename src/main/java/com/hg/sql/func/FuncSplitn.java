/*
 * Cuts str into consecutive chunks of n characters and returns them as rows of a one-column
 * VARCHAR row set F1; only the last chunk can be shorter.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>按长度为n切割字符串</p>
 * <p>Splitn(str,n)</p>
 */
public class FuncSplitn extends Function {
	public FuncSplitn() {
		minParam = 1;
		maxParam = 2;
		defParams.add(new FuncParam("str", Types.VARCHAR));
		defParams.add(new FuncParam("n", Types.BIGINT));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String str = MapValues.getString(vars, "str", "");
		int n = MapValues.getInt(vars, "n", 1);
		// An n of zero or less becomes 1, which also keeps the division below from dividing by
		// zero.
		n = n <= 0 ? 1 : n;
		// cnt is the ceiling of length over n. For 'abcdefg' with n=3 it is 3, giving 'abc', 'def'
		// and 'g'; an empty string gives no rows.
		int cnt = ValueConverter.toIntOrZero(String.valueOf(Math.round(Math.ceil(str.length() / (n + 0.0)))));
		ArrayList fields = new ArrayList();
		fields.add(new Field("F1", Types.VARCHAR));
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < cnt; i++) {
			Row r = rs.add(i);
			if ( (i + 1) * n > str.length()) {
				r.set("F1", str.substring(i * n));
			} else {
				r.set("F1", str.substring(i * n, (i + 1) * n));
			}
		}
		this.resDataType = 9001;
		return rs;
	}
}
