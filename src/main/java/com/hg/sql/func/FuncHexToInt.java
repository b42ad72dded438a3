package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Converts a number for string hexagesimal to an integer number.<br/>
	Convierte un número en cadena hexagesimal a número entero.<br/>
	Convertit un nombre donné dans une chaîne hexagonale en un nombre entier.<br/>
	Converte un numero hexagesimale in stringa a un numero intero.<br/>
	</pre>
		
	@param str String with the number in format hexagesimal / Cadena con el número en formato hexagesimal / Chaîne avec le nombre au format hexagécimal / Stringa con il numero nel formato esagesimale
*/

public class FuncHexToInt extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncHexToInt() {
		minParam=1;
		defParams.add(new FuncParam("str", 12));
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// Cadena
		String str = MapValues.getString(vars,"str","0");
		resDataType = Types.BIGINT;
		// The "0x" prefix makes Integer.decode read the text as hex. For example, "ff" gives 255,
		// and a missing argument reads as "0" and gives 0. Non-hex text throws
		// NumberFormatException.
		return new Long(Integer.decode("0x"+str).intValue());
	}

}
