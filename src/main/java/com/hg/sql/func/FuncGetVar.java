package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.sql.Session;
import com.hg.sql.ValueOps;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Get the value of a session variable.<br/>
	Obtiene el valor de una variable de la sesión.<br/>
	Obtenir la valeur d'une variable de la session.<br/>
	Ottenere il valore di una variabile della sessione.<br/>
	</pre>
	@param name Name of the variable / Nombre de la variable / Nom de la variable / Nome della variabile
	@param def  Default value (optional)  / Valor por defecto (opcional) / Valeur par défaut (facultatif) / Valore predefinito (facoltativo) 
*/

public class FuncGetVar extends Function {

	
	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncGetVar() {
		minParam=1;
		maxParam=2;
		defParams.add(new FuncParam("name", 12));
		defParams.add(new FuncParam("def", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		String name = MapValues.getString(vars,"name","");
		String def = MapValues.getString(vars,"def","");
		Object res = null;
		// With a session, the value is read from its result cache. Without one, it is read from
		// the thread-bound values.
		if (conn!=null) 
			res = MapValues.getObject(conn.resultCache, name, null);
		else
			res = Session.getThreadValue(name);
		// A missing or null variable falls back to def, which is "" when omitted.
		if (res==null) res = def;
		// The result type is derived from the value's runtime type.
		resDataType = ValueOps.typeOf(res);
		return res;
	}

}
