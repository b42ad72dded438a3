package com.hg.sql.func;

import com.hg.sql.DbConn;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ScriptEvaluator;

import java.util.HashMap;
import java.util.Iterator;

/**
	<pre>
	Evaluates a java expression<br/>
	Evalua una expresión Java<br/>
	Evalue une expression Java
	</pre>
		
	@param script Script to be evaluated / Script a ser evaluado / Script à évaluer
*/

public class FuncEvalJava extends Function {

	/** 
	 * Creates a new function
	 */
	public FuncEvalJava() {
		minParam=1;		
		defParams.add(new FuncParam("script",12));
	}

	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		try {
			// context variables: the connection and every parameter but the script
			HashMap varHash = new HashMap();			
			varHash.put("conn", new DbConn(conn));			
			Iterator keys = vars.keySet().iterator();
			while (keys.hasNext()) {
				String varName = (String)keys.next();
				if (!varName.equals("script")) varHash.put(varName, vars.get(varName));
			}
			return ScriptEvaluator.evalScript(
				/* script */MapValues.getString(vars, "script",""), varHash);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}


}
