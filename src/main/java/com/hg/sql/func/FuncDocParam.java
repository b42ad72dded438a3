package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Returns a global parameter of a DOC/XML document.<br/>
	Devuelve un parametro global de un documento DOC/XML.<br/>
	Renvoie un paramètre global d'un document DOC/XML.<br/>
	Restituisce un parametro globale di un documento DOC/XML.
	</pre>
	@param obj Name of the parameter to be returned / Nombre del parametro a devolver / Nom du paramètre à renvoyer / Nome del parametro da restituire
	@param def Default value for the field in case the parameter does not exist in the document /Valor por defecto en caso de que no exista el parámetro en el documento / Valeur par défaut si le paramètre n'existe pas dans le document / Valore predefinito se il parametro non esiste nel documento
*/	

public class FuncDocParam extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */	
	public FuncDocParam() {
		// The parameter name is required; def defaults to "".
		minParam=1;
		maxParam=2;		
		defParams.add(new FuncParam("obj", 12));
		defParams.add(new FuncParam("def", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// Reads the same "$XDOC$" cache entry as the other document functions. Only getParam also
		// receives the session.
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");
		return xDoc.getParam(
			/*object*/MapValues.getString(vars, "obj",""),			
			/*default*/MapValues.getString(vars, "def",""),
			conn);	
	}

}
