package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Returns the Euler's number e raised to the power of an expression
	Devuelve el número de Euler y elevado a una expresión<p>
	Returns the Euler's number e raised to the power of an expression
	Devuelve el número de Euler e elevado a la potencia de una expresión
	</pre>
		
	@param ITEM Value that must be converted to the Euler's number exponent / Expresion para elevar E / L'expression à faire passer à l'exposant / Espressione da far passare all'esponente
*/

public class FuncExp extends Function {
	
	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncExp() {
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
		resDataType = Types.DOUBLE;
		return new Double(Math.exp(dValue));
	}

}
