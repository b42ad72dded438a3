package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Returns the field value of an XPATH in the document.<br/>
	Devuelve el valor de campo de un XPATH en el document.<br/>
	Renvoie la valeur de champ d'un XPATH dans le document.<br/>
	Restituisce il valore di campo di un XPATH nel documento.
	</pre>
	@param xpath XPATH  /  XPATH / XPATH / XPATH
*/	

public class FuncDocXVal extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */	
	public FuncDocXVal() {
		// All three arguments are optional. def defaults to "" and xml to false.
		minParam=0;
		maxParam=3;		
		defParams.add(new FuncParam("xpath", 12));		
		defParams.add(new FuncParam("def", 12));		
		defParams.add(new FuncParam("xml", 16));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// The document comes from the "$XDOC$" cache entry. xml is converted with getBoolean
		// before the call.
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");
		return xDoc.getXVal(						
			/*xpath*/MapValues.getString(vars, "xpath",""), 
			/*default*/MapValues.getString(vars, "def",""),
			/*xml*/MapValues.getBoolean(vars, "xml",false));	
	}

}
