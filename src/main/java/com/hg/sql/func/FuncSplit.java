/*
 * Splits str on sep, a comma by default, via Base64Codec.split. It returns the pieces as a row set
 * with one VARCHAR column F1, one row per piece in their original order.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Split(str,sep)</p>
 * <p>切割str为行集，各行由sep分隔</p>
 */
public class FuncSplit extends Function {
	public FuncSplit() {
		minParam = 1;
		maxParam = 2;
		defParams.add(new FuncParam("str", Types.VARCHAR));
		defParams.add(new FuncParam("sep", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String str = MapValues.getString(vars, "str", "");
		String sep = MapValues.getString(vars, "sep", ",");
		String[] segs = Base64Codec.split(str, sep);
		ArrayList fields = new ArrayList();
		fields.add(new Field("F1", Types.VARCHAR));
		RowSet rs = new RowSet(fields);
		// Each piece is appended as a new row, so the row count equals the length of the array
		// returned by the split.
		for (int i = 0; i < segs.length; i++) {
			rs.add().set("F1", segs[i]);
		}
		this.resDataType = 9001;
		return rs;
	}
}
