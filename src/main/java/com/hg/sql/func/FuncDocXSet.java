package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Returns a RowSet with the children nodes of a XPATH in the document.<br/>
	Devuelve un RowSet con los nodos hijos de un XPATH en el document.<br/>
	Renvoie un RowSet de nœud pour les enfants d'un XPATH dans le document.<br/>
	Restituisce un RowSet dei nodi figli di un XPATH nel documento.
	</pre>
	@param xpath XPATH /  XPATH / XPATH / XPATH
*/	

public class FuncDocXSet extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */	
	public FuncDocXSet() {
		// Exactly one argument: the xpath.
		minParam=1;
		maxParam=1;		
		defParams.add(new FuncParam("xpath", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// The document comes from the "$XDOC$" cache entry and must be present.
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");
		return xDoc.getXSet(						
			/*xpath*/MapValues.getString(vars, "xpath",""));	
	}

}
