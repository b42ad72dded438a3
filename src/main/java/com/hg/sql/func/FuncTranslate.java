/*
 * Maps each character of str found in str1 to the character at the same index in str2, or deletes
 * it when str2 has no such index. Characters not in str1 are copied.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>字符消隐</p>
 * <p>translate(str,str1,str2)</p>
 */
public class FuncTranslate extends Function {
	public FuncTranslate() {
		minParam = 2;
		maxParam = 3;
		defParams.add(new FuncParam("str", Types.VARCHAR));
		defParams.add(new FuncParam("str1", Types.VARCHAR));
		defParams.add(new FuncParam("str2", Types.VARCHAR));
	}

	public Object calculate(HashMap vars) throws HgException {
		String s = MapValues.getString(vars, "str", "");
		String s1 = MapValues.getString(vars, "str1", "");
		String s2 = MapValues.getString(vars, "str2", "");
		this.resDataType = Types.VARCHAR;
		// An empty str2 returns str untouched, so no deletion happens. Example:
		// translate('hello','lo','L') maps l to L and drops o, giving 'heLL'.
		if (s2.length() > 0) {
			StringBuffer r = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				boolean delch = false;
				for (int j = 0; j < s1.length(); j++) {
					if (c == s1.charAt(j)) {
						if (j < s2.length()) {
							r.append(s2.charAt(j));
						}
						delch = true;
						break;
					}
				}
				if (!delch) {
					r.append(c);
				}
			}
			return r.toString();
		} else {
			return s;
		}
	}

}
