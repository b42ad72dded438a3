package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.HashMap;

/**
 * Return the comment of the DB column table
 * 
 */
public class FuncComment extends Function {
	public FuncComment() {
		super();
		minParam = 2;
		maxParam = 2;
		defParams.add(new FuncParam("type", Types.VARCHAR));
		defParams.add(new FuncParam("name", Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {
		String type;
		String name;

		// Type and name are passed on in upper case.

		type = MapValues.getString(params, "type", "").toUpperCase();
		// toUpperCase without a locale follows the default locale. For example, "emp" is passed on
		// as "EMP".
		name = MapValues.getString(params, "name", "").toUpperCase();
		return conn.database.dbInfo.getComment(conn, type, name);
	}
}
