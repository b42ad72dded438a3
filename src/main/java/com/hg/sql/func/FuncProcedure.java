package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.FunctionCall;
import com.hg.sql.ProcedureDef;
import com.hg.sql.SortConstants;
import com.hg.sql.Statement2;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * 调用存储过程（用户定义函数）。参数按过程声明的参数名传入，过程体中还可使用ROWCOUNT和DATA。
 */
public class FuncProcedure extends Function {

	private ProcedureDef proc;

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
		return proc.getFunction().getStatement();
	}

	protected Object calculate(HashMap vars) throws HgException {
		FunctionCall call = proc.getFunction();
		resDataType = call.resultType;
		// ROWCOUNT为输入数据集DATA的行数
		vars.put(SortConstants.ROWCOUNT_VAR, new Long(data instanceof RowSet ? ((RowSet) data).size() : 0));
		return call.execute(conn, vars, data);
	}
}
