package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;
import java.sql.Types;

/**
	Converts radians to degrees.<br/> 
	Convierte radianes a grados.<br/>
	Convertit des radians en degrés.<br/>
	Converte radianti a gradi.
			
	@param d A measurement in radians
		
	@return The corresponding degrees
*/	
public class FuncDegrees extends Function {
	
	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncDegrees() {
		// Exactly one argument, d, given in radians.
		minParam=1;
		maxParam=1;
		defParams.add(new FuncParam("d", 8));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		double dValue = MapValues.getDouble(vars,"d",0);
		resDataType = Types.DOUBLE;
		// Degrees are 180·d/π. For example, d = π/2 gives 90.0. A missing d reads as 0 and gives
		// 0.0.
		return new Double( 180*dValue/Math.PI );
	}

}
