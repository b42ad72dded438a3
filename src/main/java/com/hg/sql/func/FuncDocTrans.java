package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Convert a XPATH reference to a targetXPATH.<br/>
	Convierte la referencia XPATH a un XPATH objetivo.<br/>
	Converti la référence  XPATH à un XPATH cible.<br/>
	Converte la referenza XPATH a un XPATH di destinazione.
	</pre>	
	@param key XPATH to translate / XPATH a traducir / XPATH à traduire / XPATH da tradurre
*/	

public class FuncDocTrans extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */	
	public FuncDocTrans() {
		// At least one argument is required; only key is read.
		minParam=1;	
		defParams.add(new FuncParam("key", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// The document comes from the "$XDOC$" cache entry and must be present before this runs.
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");
		return xDoc.translate(	
			/*conection*/conn,
			/*key*/MapValues.getString(vars, "key",""));	
	}

}
