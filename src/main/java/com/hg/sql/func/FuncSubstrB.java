/*
 * Uses the same positioning rules as Substr, but measures in bytes of str encoded with the
 * platform default charset; the selected bytes are decoded back with that charset.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>取子字符串</p>
 * <p>Substrb(str,m,n)</p>
 * <p>用字符的字节数表示</p>
 */
public class FuncSubstrB extends Function {
	public FuncSubstrB() {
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
		byte[] bytes = str.getBytes();
		// A negative start counts back from the last byte; for example, start -3 on 10 bytes
		// becomes 8.
		if (start < 0) {
			start = bytes.length + start + 1;
		}
		if (start <= 0) {
			start = 1;
		}
		this.resDataType = Types.VARCHAR;
		byte[] bs = new byte[0];
		// With count > 0, the slice is count bytes or whatever remains, whichever is shorter;
		// otherwise it is all bytes from start. A start past the end leaves bs empty, giving an
		// empty string.
		if (count > 0) {
			if (bytes.length > start - 1) {
				if (bytes.length > start - 1 + count) {
					bs = new byte[count];
					System.arraycopy(bytes, start - 1, bs, 0, bs.length);
				} else {
					bs = new byte[bytes.length - start + 1];
					System.arraycopy(bytes, start - 1, bs, 0, bs.length);
				}
			}
		} else {
			if (bytes.length > start - 1) {
				bs = new byte[bytes.length - start + 1];
				System.arraycopy(bytes, start - 1, bs, 0, bs.length);
			}
		}
		return new String(bs);
	}
}
