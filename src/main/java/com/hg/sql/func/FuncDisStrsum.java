package com.hg.sql.func;

import com.hg.data.TypedStorage;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;

import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Concatenates a set of string values excluding duplicates.<br/>
	Concatena um conjunto de valores, eliminando duplicados.<br/>
	Concatenne un ensemble de valeurs, en supprimant les duplications.<br/>
	Concatena un insieme di valori, escludendo le duplicazioni.<br/>
	</pre>
		
	@param str String to concatenate / String a concatenar / String à concaténer / Stringa da concatenare
	@param sep Separator (optional) / Separador (opcional) / Séparateur (optionnel) / Separatore (opzionale)
*/

public class FuncDisStrsum extends GroupFunction {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncDisStrsum() {
		// One to three arguments are accepted, though only str and sep are declared.
		minParam=1;
		maxParam=3;		
		defParams.add(new FuncParam("str", 12));
		defParams.add(new FuncParam("sep", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		StringBuffer strs = new StringBuffer();
		// Both arrive as per-row value lists. str must be present; sep may be null.
		TypedStorage lstStrs = (TypedStorage)vars.get("str");
		TypedStorage lstSeps = (TypedStorage)vars.get("sep");
		TypedStorage itemStrs = new TypedStorage();
		// duplicates
		for (int i=0;i<lstStrs.size();i++) {
			boolean found = false;
			for (int j=0;j<itemStrs.size();j++) {
				if (lstStrs.getObj(i).equals(itemStrs.getObj(j))) {
					found = true;
					break;
				}
			}
			if (!found) itemStrs.addObj(lstStrs.getObj(i));
		}
		// concatenating
		for (int i=0;i<itemStrs.size();i++) {
			// No separator goes before the first item. Without sep, values are joined directly, so
			// a, b gives "ab".
			if (lstSeps!=null && i>0) {
				strs.append(lstSeps.getObj(i));
			}
			strs.append(itemStrs.getObj(i)); 			
		}
		resDataType = Types.VARCHAR; 
		return strs.toString();
	}

}
