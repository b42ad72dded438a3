/*
 * Replaces the n-th (1-based) segment of a separator-delimited string and rejoins the segments
 * with the same separator, which defaults to a comma.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>将字符串中以sep分隔的第n个子字符串设置为seg</p>
 * <p>SetSeg(str,n,seg[,sep])</p>
 */
public class FuncSetSeg extends Function {
	public FuncSetSeg() {
		minParam = 2;
		maxParam = 4;
		defParams.add(new FuncParam("str", Types.VARCHAR));
		defParams.add(new FuncParam("n", Types.BIGINT));
		defParams.add(new FuncParam("seg", Types.VARCHAR));
		defParams.add(new FuncParam("sep", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String str = MapValues.getString(vars, "str", "");
		String sep = MapValues.getString(vars, "sep", ",");
		int n = MapValues.getInt(vars, "n", 1);
		n--;
		// An n of 0 or less becomes negative after the shift to 0-based, and str is returned
		// unchanged.
		if (n >= 0) {
			String seg = MapValues.getString(vars, "seg", "");
			String[] segs = Base64Codec.split(str, sep);
			this.resDataType = Types.VARCHAR;
			// A position past the end grows the array, and the gap slots stay null and are joined
			// as empty segments. Example: SetSeg('a,b,c',5,'x') gives 'a,b,c,,x'.
			if (segs.length <= n) {
				String[] tmp = new String[n + 1];
				System.arraycopy(segs, 0, tmp, 0, segs.length);
				segs = tmp;
			}
			segs[n] = seg;
			StringBuffer rst = new StringBuffer();
			for (int i = 0; i < segs.length; i++) {
				if (i > 0) {
					rst.append(sep);
				}
				if (segs[i] != null) {
					rst.append(segs[i]);
				}
			}
			return rst.toString();
		}
		return str;
	}
}
