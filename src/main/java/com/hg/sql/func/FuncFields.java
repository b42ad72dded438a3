package com.hg.sql.func;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
	<pre>
	Returns the fields for a RowSet.<br>
	The result is a RowSet with a row for each field in the source's RowSet (only NAME and TYPE).<br/>
	Devuelve la lista de campos de un conjunto RowSet.<br>
	El resultado es un conjunto RowSet con una linea por cada campos en el RowSet origen (solo NAME y TYPE).<br/>
	Restituisce la lista dei campi di un insieme RowSet.<br>
	Il risultato è un insieme RowSet con una riga per ciascun campo nel RowSet sorgente (solo NAME e TYPE).<br/>
	</pre>
		
	@param rowset RowSet with the data / RowSet com os dados / RowSet avec les données / RowSet con i dati
*/

public class FuncFields extends Function {
	
	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncFields() {
		minParam=1;
		maxParam=1;
		defParams.add(new FuncParam("ROWSET", 9001));
		// The result type is fixed once here rather than on each call.
		resDataType = 9001;
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	public Object calculate(HashMap vars) throws HgException {
		Object obj = vars.get("ROWSET");
		if (obj!=null) {
			ArrayList fields;
			// Accepts a RowSet or a single Row. Anything else, like a null argument, throws with
			// message fields.1.
			if (obj instanceof RowSet) {
				fields = ((RowSet)obj).cloneFields();
			} else if (obj instanceof Row) {
				fields = ((Row)obj).cloneFields();
			} else
				throw new HgException(ResourceUtil.getString("fields.1"));
			ArrayList newFields = new ArrayList();				
			newFields.add(new Field("NAME"));
			newFields.add(new Field("TYPE"));
			RowSet res = new RowSet(newFields);
			// One row per source field, in field order. TYPE holds the name from DbTypes, not the
			// numeric code.
			for (int i=0;i<fields.size();i++) {
				Field field = (Field)fields.get(i);
				Row row = res.add();
				row.set("NAME",field.name);
				row.set("TYPE", DbTypes.getTypeStr(field.type));				
			}
			return res;
		} else throw new HgException(ResourceUtil.getString("fields.1"));
	}
}
