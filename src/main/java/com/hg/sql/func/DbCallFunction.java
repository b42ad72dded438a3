/*
 * Calls a database stored procedure through DbSession.callProcedure, passing the function's
 * argument values as one comma-separated string with string values quoted. It then sets
 * resDataType to 9001 when the call returns a RowSet and to VARCHAR otherwise.
 */
package com.hg.sql.func;

import com.hg.appdb.DbSession;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.util.HgException;

import java.util.HashMap;
import java.sql.Types;

/**
 * 提供对数据库存储过程的调用
 *
 */
public class DbCallFunction extends Function {
	
	@Override
	protected Object calculate(HashMap paramValues) throws HgException {
		int intParams = paramValues.size();
		StringBuffer params = new StringBuffer();
		
		for (int i=0; i<intParams; i++) {
			if (i > 0) {
				params.append(",");
			}
			
			// Arguments are read by position under keys F0, F1, … up to the map size, so the order
			// of the keys gives the order of the arguments.
			Object param = paramValues.get(new StringBuffer().append("F").append(i).toString()); 
			if (param instanceof String) {
				params.append(ExprUtil.quote(param.toString()));				
			} else {
				params.append(param.toString());
			}
		}
		
		Object result = DbSession.callProcedure(conn, name, params.toString());
		
		if (result instanceof RowSet) {
			resDataType = 9001;
		} else {
			resDataType = Types.VARCHAR;
		}
		
		return result;
	}
}
