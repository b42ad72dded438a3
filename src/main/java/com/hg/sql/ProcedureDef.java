/*
 * Holds a stored procedure's definition and parameters and builds its SQL body on demand;
 * getFunction compiles once and reuses the result.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 存储过程（函数）的运行时对象。定义保存在ProcedureDef2中，参数为FuncParam列表。
 */
public class ProcedureDef {
	public String name = "";
	public Schema schema;
	public String language = "SQL";
	public ProcedureDef2 info;
	public ArrayList params; // FuncParam
	private FunctionCall function; // 编译后的过程体

	public ProcedureDef(Schema schema, ProcedureDef2 info, ArrayList params) {
		this.schema = schema;
		this.info = info;
		// A null parameter list becomes an empty one.
		this.params = params != null ? params : new ArrayList();
		if (info != null) {
			this.name = info.name;
			this.language = info.type;
		}
	}

	/**
	 * 返回编译后的过程体，第一次调用时编译。JAVA过程不经过程体，由FuncProcedure调用其函数类。
	 */
	public synchronized FunctionCall getFunction() throws HgException {
		// synchronized so concurrent first callers build only one FunctionCall; a non-SQL language
		// throws on every call since nothing is cached.
		if (function == null) {
			if (!"SQL".equals(language))
				throw new HgException(new StringBuffer("过程").append(name).append("的类型").append(language).append("不能执行").toString());
			FunctionCall call = new FunctionCall(info.source, name);
			call.resultType = info.resultType;
			call.params = params;
			function = call;
		}
		return function;
	}
}
