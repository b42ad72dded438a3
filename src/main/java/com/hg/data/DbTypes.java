/*
 * Maps numeric type codes to names and Java values to type codes. The static block reads every
 * public constant of java.sql.Types by reflection, storing value to constant name, and adds three
 * codes of its own named ROW, ROWSET and INTLIST. getTypeStr looks a code up in that table, and
 * getObjType picks a code from a value's class.
 */
package com.hg.data;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;

/**
 * 数据类型名称表
 */
public class DbTypes {
	private static HashMap typeNames = new HashMap();

	static {
		// java.sql.Types 的常量名即类型名
		java.lang.reflect.Field[] fs = Types.class.getFields();
		for (int i = 0; i < fs.length; i++) {
			try {
				// Keys are the boxed Integer constant values, which is why lookups box the code
				// before get.
				typeNames.put(fs[i].get(null), fs[i].getName());
			} catch (IllegalAccessException e) {
				throw new InternalError(e.toString());
			}
		}
		typeNames.put(new Integer(9000), "ROW");
		typeNames.put(new Integer(9001), "ROWSET");
		typeNames.put(new Integer(9002), "INTLIST");
	}

	/**
	 * 类型代码对应的名称，如 12 为 VARCHAR
	 */
	public static String getTypeStr(int type) {
		String name = (String) typeNames.get(new Integer(type));
		// An unregistered code comes back as its own digits, for example 12345 gives "12345".
		return name != null ? name : String.valueOf(type);
	}

	/**
	 * Java 对象对应的类型代码，null 按 VARCHAR
	 */
	public static int getObjType(Object obj) {
		// Checks run in order; instanceof Date also catches its subclasses, and any unlisted class
		// maps to JAVA_OBJECT.
		if (obj == null || obj instanceof String) return Types.VARCHAR;
		else if (obj instanceof Integer) return Types.INTEGER;
		else if (obj instanceof Long) return Types.BIGINT;
		else if (obj instanceof Double) return Types.DOUBLE;
		else if (obj instanceof Float) return Types.FLOAT;
		else if (obj instanceof Short) return Types.SMALLINT;
		else if (obj instanceof Boolean) return Types.BOOLEAN;
		else if (obj instanceof Date) return Types.DATE;
		else if (obj instanceof RowSet) return 9001;
		else if (obj instanceof IntList) return 9002;
		else return Types.JAVA_OBJECT;
	}
}
