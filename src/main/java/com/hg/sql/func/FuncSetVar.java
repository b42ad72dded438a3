/*
 * Stores a named value in the connection's result cache when conn is set, or otherwise as a thread
 * value through Session. It returns the value as text only when rtnVal is true, and an empty
 * string otherwise.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>设置变量</p>
 * <p>SetVar(name,value)</p>
 */
public class FuncSetVar extends Function {
	public static final ThreadLocal TL = new ThreadLocal();

	public FuncSetVar() {
		minParam = 1;
		maxParam = 3;
		defParams.add(new FuncParam("name", Types.VARCHAR));
		defParams.add(new FuncParam("value", Types.VARCHAR));
		defParams.add(new FuncParam("rtnVal", Types.BOOLEAN));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String name = (String) vars.get("name");
		Object value = MapValues.getObject(vars, "value", "");
		boolean rtnVal = MapValues.getBoolean(vars, "rtnVal", false);
		if (conn != null) {
			// An empty-string value removes the name from the cache instead of storing it; the
			// thread-value path stores every value as given.
			if (value.equals("")) {
				conn.resultCache.remove(name);
			} else {
				conn.resultCache.put(name, value);
			}
		} else {
			Session.setThreadValue(name, value);
		}
		return rtnVal ? ValueConverter.toText(value) : "";
	}
}
