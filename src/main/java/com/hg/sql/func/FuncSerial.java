/*
 * Builds a one-column row set F1 holding the integers from start to to, in steps of step. The
 * values are BIGINT when neither prefix nor postfix is given, and prefix+number+postfix strings
 * otherwise.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>生成数值序列</p>
 * <p>Serial(start,to[,step[,prefix[,postfix]]])</p>
 * <p>生成起始值为start，结束值为to，步长为step</p>
 * <p>的数值，并将prefix和postfix连结</p>
 */
public class FuncSerial extends Function {
	public FuncSerial() {
		minParam = 1;
		maxParam = 5;
		defParams.add(new FuncParam("start", Types.BIGINT));
		defParams.add(new FuncParam("to", Types.BIGINT));
		defParams.add(new FuncParam("step", Types.BIGINT));
		defParams.add(new FuncParam("prefix", Types.VARCHAR));
		defParams.add(new FuncParam("postfix", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		int start = MapValues.getInt(vars, "start", 0);
		int to = MapValues.getInt(vars, "to", 0);
		int step = MapValues.getInt(vars, "step", 1);
		// A zero or negative step is forced to 1, so the ascending loop always advances and ends.
		if (step <= 0) {
			step = 1;
		}
		String prefix = MapValues.getString(vars, "prefix", "");
		String postfix = MapValues.getString(vars, "postfix", "");
		ArrayList fields = new ArrayList();
		boolean isNum = false;
		// The column type follows whether any affix is present, and isNum picks the matching value
		// kind for each row.
		if (prefix.length() == 0 && postfix.length() == 0) {
			fields.add(new Field("F1", Types.BIGINT));
			isNum = true;
		} else {
			fields.add(new Field("F1", Types.VARCHAR));
		}
		RowSet rs = new RowSet(fields);
		rs.createRow();
		// When start exceeds to, no value rows are added. Example: Serial(1,6,2,'A','') gives A1,
		// A3 and A5, since the next value, 7, passes to.
		if (start <= to) {
			for (int i = start; i <= to; i += step) {
				Row r = rs.add();
				if (isNum) {
					r.set("F1", new Long(i));
				} else {
					r.set("F1", new StringBuffer(prefix).append(i).append(postfix).toString());
				}
			}
		}
		this.resDataType = 9001;
		return rs;
	}
}
