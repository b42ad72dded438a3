/*
 * Function wrapper for a stored procedure. For a JAVA procedure, eval creates the named Function
 * subclass once, forwards the call's data, style and parameters to it on each evaluation, and
 * copies its result back. Other procedures go through the inherited evaluation, where calculate
 * runs the procedure's FunctionCall with the input row count added as a variable.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.FunctionCall;
import com.hg.sql.ProcedureDef;
import com.hg.sql.Session;
import com.hg.sql.SortConstants;
import com.hg.sql.Statement2;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.HashMap;

/**
 * 调用存储过程（用户定义函数）。参数按过程声明的参数名传入，过程体中还可使用ROWCOUNT和DATA。
 */
public class FuncProcedure extends Function {

	private ProcedureDef proc;
	/**
	 * Created on the first eval and reused for later calls on this instance.
	 */
	private Function javaFunc; // JAVA过程的函数类实例

	public FuncProcedure(ProcedureDef proc) {
		this.proc = proc;
		this.name = proc.name;
		// 第i个参数的值以过程声明的第i个参数名传入
		this.defParams = proc.params;
	}

	/**
	 * 过程体，调试时作为调用表达式的子节点
	 */
	public Statement2 getContextExpression() throws HgException {
		// A JAVA procedure has no statement body, so null is returned.
		return "JAVA".equals(proc.language) ? null : proc.getFunction().getStatement();
	}

	/**
	 * JAVA过程的内容是Function子类的类名：如FuncExpr.createFunction一样实例化，如FuncExpr.execute一样计算。
	 * 类未声明参数时以过程声明的参数名传入，返回类型默认为过程的返回类型。
	 */
	public void eval(Session conn) throws HgException {
		if (!"JAVA".equals(proc.language)) {
			super.eval(conn);
			return;
		}
		// The name, blkExp, result type and parameter definitions are set only when the instance
		// is created; a class that declares its own parameters keeps them.
		if (javaFunc == null) {
			try {
				javaFunc = (Function) Class.forName(proc.info.source).newInstance();
			} catch (Exception e) {
				throw new HgException(ResourceUtil.getString("func.4", proc.info.source), e);
			}
			javaFunc.name = name;
			javaFunc.blkExp = blkExp;
			javaFunc.resDataType = proc.info.resultType;
			if (javaFunc.defParams.isEmpty()) javaFunc.defParams = defParams;
		}
		// Call-specific state is copied on every evaluation, because the same cached instance
		// serves each call.
		javaFunc.data = data;
		javaFunc.dataStyle = dataStyle;
		javaFunc.params = params;
		javaFunc.eval(conn);
		resDataStyle = javaFunc.resDataStyle;
		resDataType = javaFunc.resDataType;
		result = javaFunc.result;
	}

	protected Object calculate(HashMap vars) throws HgException {
		FunctionCall call = proc.getFunction();
		resDataType = call.resultType;
		// ROWCOUNT为输入数据集DATA的行数
		vars.put(SortConstants.ROWCOUNT_VAR, new Long(data instanceof RowSet ? ((RowSet) data).size() : 0));
		return call.execute(conn, vars, data);
	}
}
