package com.hg.sql.func;

import java.sql.Types;
import com.hg.data.RowSet;
import com.hg.sql.FieldCopier;
import com.hg.sql.FuncParam;
import com.hg.sql.SelectList;
import com.hg.sql.Session;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

/**
	<pre>
	Counts the rows from a group excluding duplicates.<br>
	Conta as linhas distintas de um grupo.<br>
	Compte les lignes distinctes d'un groupe.<br>
	Conta le linee distinte di un gruppo
	</pre>
		
	@param item Expression to compare the values / Expresión a ser comparada nos valores do grupo / Expresión à comparer sur les valeurs du groupe / Espressione da confrontare sui valori del gruppo
*/

public class FuncDisCount extends GroupFunction {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncDisCount() {
		minParam=1;
		defParams.add(new FuncParam("ITEM", 8));
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param conn Session in which the function is executed
	*/
	public void eval(Session conn) throws HgException {
		SqlExpression param;
		this.conn = conn;

		int firstParam;
		// With no group data yet, the first argument must evaluate to a RowSet, which becomes the
		// group. The remaining arguments form the distinct key.
		if (data==null) {			
			// first parameter
			if (params.size()==0) throw new HgException(ResourceUtil.getString("grpfunc.1", new String[]{name}));
			param = ((SqlExpression)params.get(0));			
			param.execute(conn);
			data = param.value;	
			if (data==null || !(data instanceof RowSet))
				throw new HgException(ResourceUtil.getString("grpfunc.1", new String[]{name}));
			dataStyle = 2;
			firstParam = 1;								
		} else firstParam = 0;
		
		StringBuffer distinct = new StringBuffer();
		// Key expressions are joined back into SQL text. For example, expressions a and b give
		// "a,b".
		for (int i=firstParam;i<params.size();i++) {						
			if (i>firstParam) distinct.append(",");
			distinct.append(((SqlExpression)params.get(i)).getSql());							
		}
		
		// Execute
		if (distinct.length()>0) {
			// Rows are projected onto the key expressions and copied. The row count left after
			// finish is the result.
			SelectList prj = new SelectList(blkExp, distinct.toString());
			prj.prepare();
			RowSet ret = FieldCopier.copyRows(this.conn,(RowSet)data,prj);
			FieldCopier.finish(ret);			
			result = new Long(ret.size());
		} else {
			// With no key expressions, the whole group counts as one value, so the result is 1
			// even for an empty group.
			result = new Long(1);
		}
		resDataType = Types.BIGINT; 
	}
	
	
	
}
