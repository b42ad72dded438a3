package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Statement2;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Returns a RowSet with one row (field F1) for each parameter value
	Devuelve un RowSet con una fila (campo F1) por cada valor de los parámetros
	</pre>	
	@param expressions / expresiones
*/	
public class FuncEnum extends Function {

	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("F1",Types.VARCHAR));
		RowSet res = new RowSet(fields);
		// One row per argument, in argument order. Values come from the already evaluated
		// parameters, not from vars.
		for (int i=0;i<params.size();i++) {
			Row row = res.add();
			row.set("F1", ((Statement2)params.get(i)).value);
		}
		resDataType = 9001;
		return res;

	}


}
