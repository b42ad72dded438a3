/*
 * Parses an expression once, at construction, into a ParseContext and reruns that same context on
 * each call. execute binds every declared FuncParam by name from the inputs map, plus ROWCOUNT and
 * DATA. It then reconciles the statement's result type with resultType: a row set becomes its
 * first cell, or a value becomes a row set.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

public class FunctionCall
{
	private ParseContext statement;
	public int resultType=Types.VARCHAR;
	public ArrayList params=new ArrayList();
	
	public FunctionCall(String definition, String resultType) throws HgException{
		this.statement=new ParseContext(null);
		
		this.statement.title=new StringBuffer("函数:").append(resultType).toString();

		this.statement.expression=ExprUtil.parseExpr(this.statement, definition);
	}
	public ParseContext getStatement(){
		return this.statement;
	}

	public Object execute(Session connection, HashMap inputs, Object varContext) throws HgException {
		// Clearing first keeps bindings from an earlier call out of this one, because the same
		// ParseContext is reused.
		this.statement.variables.clear();
		for(int i=0;i<this.params.size();i++) {
			FuncParam param=(FuncParam)this.params.get(i);
			this.statement.variables.put(param.name, inputs.get(param.name));
		}
		this.statement.variables.put("ROWCOUNT", inputs.get("$$ROWCOUNT"));
		this.statement.variables.put("DATA", varContext);
		this.statement.execute(connection);
		if(this.statement.dataType==9001 && this.resultType != 9001) { //转换ROWSET为VALUE.
			RowSet rows=(RowSet)this.statement.value;
			if(rows.fieldSize()>0 && rows.size()>0) {
				return rows.getCellValue(0, 0);
			}
			else {
				// A row set with no columns or no rows yields an empty string rather than null.
				return "";
			}
		}
		else if(this.statement.dataType!=9001 && this.resultType == 9001) { //转换VALUE为ROWSET.
			return ValueConverter.toRowSet(this.statement.value);
		}
		else return this.statement.value; //type : ROWSET=9001;VALUE=-5
	}
}
