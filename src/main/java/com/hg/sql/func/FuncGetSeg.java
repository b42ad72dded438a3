package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Returns one of the values of a substring separated by commas.<br/>
	Devuelve uno de los valores de una subcadena separada por comas.<br/>
	Renvoie une des valeurs d'une chaîne séparée par des virgules.<br/>
	Restituisce uno dei valori di una stringa separata da virgole.
	</pre>
		
	@param str Substring. / Subcadena / La sous-chaîne / La stringa
	@param n Item number that must be returned (starting at 1) / Numero del elemento a devolver (el primero, empieza por el 1)  / Numéro de l’élément à renvoyer (le premier part de 1) / Numero dell’elemento da restituire (il primo parte da 1)
	@param sep Separator. By default is a comma. / Separador. Por defecto es una coma.  / Separateur. Et par défaut c’est une virgule / Il separatore. In via predefinita è una virgola
*/

public class FuncGetSeg extends Function {
	
	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncGetSeg() {
		minParam=2;
		maxParam=3;
		defParams.add(new FuncParam("str", 12));		
		// n is 1-based.
		defParams.add(new FuncParam("n", -5));
		defParams.add(new FuncParam("sep", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// Cadena
		String str = MapValues.getString(vars,"str","");
		String sep = MapValues.getString(vars,"sep",",");
		// Converted to a 0-based index. An n of 0 or less returns "" without splitting.
		int n = MapValues.getInt(vars,"n",1) - 1;
		if (n>=0) {
			String[] items = Base64Codec.split(str, sep);		
			resDataType = Types.VARCHAR;
			// An index past the last item gives "". For example, n = 4 on three items gives "".
			if (items.length>n) 
				return items[n];			
			else 
				return "";
		} else return "";
	}

}
