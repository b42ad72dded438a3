package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Returns the largest integer value that is less than or equal to the argument.
	Devuelve el mayor entero menor o igual al argumento.<p>

	Returns the largest integer value that is less than or equal to the argument.
	Devuelve el mayor entero menor o igual al argumento.
	</pre>
		
	@param ITEM Value to convert / Valor a trasladar / Valeur à convertir / Valore da trasferire
*/

public class FuncFloor extends Function {
	
	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncFloor() {
		minParam=1;
		maxParam=1;
		defParams.add(new FuncParam("ITEM", 8));
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
	
		// Value
		double dValue = ValueConverter.toDoubleOrZero(vars.get("ITEM"));
		resDataType = Types.BIGINT;
		// Floor rounds toward negative infinity: -1.5 gives -2 and 1.5 gives 1. The value is
		// returned as a Long.
		return new Long((int)Math.floor(dValue));
	}

}
