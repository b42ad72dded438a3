/*
 * Evaluates a grouping function. When no grouped data is set yet, the first parameter is run with
 * data type 9001 and must yield a RowSet, which becomes the input for the other parameters. Each
 * remaining parameter runs against that data, and its value is stored under the matching declared
 * parameter name before calculate produces the result.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.sql.Session;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.HashMap;

public class GroupFunction extends Function {
	public void eval(Session sess) throws HgException {
		this.conn = sess;
		int i;
		
		// 如果尚未分组，则首先进行分组操作
		// 如果已经分组，则给data会赋初值，所以这段代码不会被执行
		if (data == null) {
			if (params.size() == 0) {
				throw new HgException(ResourceUtil.getString("grpfunc.1", new String[]{this.name}));
			}
			
			SqlExpression expr = (SqlExpression)params.get(0);
			// 分组数据
			expr.dataType = 9001;
			expr.execute(sess);
			this.data = expr.value;
			if ((this.data == null) || (!(this.data instanceof RowSet))) {
				throw new HgException(ResourceUtil.getString("grpfunc.1", new String[]{this.name}));
			}
			
			this.dataStyle = 2;
			i = 1;
		} else {
			i = 0;
		}
		
		HashMap paramValues = new HashMap();
		for (int j = i; j<this.params.size(); j++) {
			SqlExpression expr = (SqlExpression)params.get(j);
			// 设置每一参数的输入数据
			expr.data = this.data;
			expr.dataStyle = this.dataStyle;
			// 执行表达式
			expr.execute(sess);
			
			// Actual parameters past the end of the declared list are still executed, but their
			// values are not passed to calculate.
			if (j-i < this.defParams.size()) {
				// 将参数放入参数列表
				paramValues.put(((FuncParam) defParams.get(j-i)).name, expr.value);
			}
		}

		this.resDataStyle = 3;
		this.result = calculate(paramValues);
	}
}
