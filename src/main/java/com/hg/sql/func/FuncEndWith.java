package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Tells if a string is ended with another substring<br>
	Diz si uma string termina com outra subcadena<br>
	Dit si une string fini par une autre sous-chaîne<br>
	Dice se una stringa termina con un’altra sottostringa
	</pre>
	@param str String to be compared / Cadena a comparar / Chaîne à comparer ou
	@param cstr Substring to be compared / Subcadena a comparar / Sous-chaîne à comparer / Sottostringa da confrontare
*/	

public class FuncEndWith extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncEndWith() {
		minParam=2;
		maxParam=2;
		defParams.add(new FuncParam("str", 12));
		defParams.add(new FuncParam("cstr", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// Value
		String str = MapValues.getString(vars,"str","");
		// A missing value reads as "".
		String cstr = MapValues.getString(vars,"cstr","");
		resDataType = Types.BOOLEAN;
		// Every string ends with "", so an empty cstr always gives true. The boolean is autoboxed
		// to Boolean.
		return str.endsWith(cstr);
	}

}
