package com.hg.sql.func;

import com.hg.sql.ExprUtil;
import com.hg.sql.FuncParam;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;

import java.util.HashMap;

/**
	<pre>
	Evaluates an expression.<br/>
	Evalua una expresion.<br/>
	Evalue une expression.<br/>
	Valuta un'espressione.
	</pre>
	@param str expression to be evaluated / expresión a ser evaluada / l'expression à évaluer / espressione da valutare
*/

public class FuncEval extends Function {

	/** 
	 * Creates a new function
	 */
	public FuncEval() {
		minParam=1;
		maxParam=1;		
		defParams.add(new FuncParam("str",12));
	}

	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		SqlExpression src = (SqlExpression)params.get(0);
		// The argument's value must be a String. Only its first token is evaluated.
		String str = ExprUtil.tokenize((String)src.value)[0];
		// Statement
		SqlExpression expr = new SqlExpression(blkExp,str);
		// The new expression shares this function's data and data style, so it sees the same rows.
		expr.dataStyle = this.dataStyle;
		expr.data = this.data;
		expr.execute(conn);
		// The result type follows whatever the evaluated expression produced.
		resDataType = expr.dataType;
		return expr.value;
	}


}
