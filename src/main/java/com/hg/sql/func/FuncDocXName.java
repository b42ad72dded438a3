package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Returns the name of an object from the source document contained in session.<br/>
	Devuelve el nombre de un objeto DOC/XML del documento origen residente en la sesión.<br/>
	Renvoie le nom d'un objet DOC/XML du document source contenu dans la session.<br/>
	Restituisce il nome di un oggetto DOC/XML nel documento sorgente memorizzato nella sessione.<br/>
	</pre>
	@param xpath XPATH to the target object / XPATH al objeto objetivo / XPATH de l'objet / XPATH all'oggetto destinazione				
*/	

public class FuncDocXName extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */	
	public FuncDocXName() {
		// xpath is optional and reads as "" when omitted.
		minParam=0;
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
		// The document comes from the "$XDOC$" cache entry and must already be set in the session.
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");
		return xDoc.getXName(
			/*object*/MapValues.getString(vars, "xpath",""));	
	}

}
