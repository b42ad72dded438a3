package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Returns the attribute of an object from the source document contained in session.<br/>
	Devuelve un atributo de un objeto DOC/XML del documento origen residente en la sesión.<br/>
	Renvoie l'attribut d'un objet DOC/XML dans le document source contenu dans la session.<br/>
	Restituisce un attributo di un oggetto DOC/XML nel documento sorgente contenuto nella sessione.<br/>
	</pre>
	@param obj XPATH to the target object / XPATH al objeto objetivo / XPATH de l'objet / XPATH all'oggetto destinazione	
	@param att Name of the attribute to be returned / Nombre del atributo a devolver / Nom de l'attribut à renvoyer / Nome dell'attributo da restituire
	@param def Value to be assigned to the field if the attribute is not present / Valor que será asignado al campo si no existe el atributo / Valeur affectée au champ si l'attribut n'existe pas / Valore assegnato al campo se l'attributo non è presente
*/	

public class FuncDocAtt extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */	
	public FuncDocAtt() {
		// Only obj is required. att defaults to "text" and def to "".
		minParam=1;
		maxParam=3;		
		defParams.add(new FuncParam("obj", 12));
		defParams.add(new FuncParam("att", 12));
		defParams.add(new FuncParam("def", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// The document must already be in the session cache under "$XDOC$". If it is absent, xDoc
		// is null and the call below throws NullPointerException.
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");
		return xDoc.getObjAtt(
			/*object*/MapValues.getString(vars, "obj",""),
			/*att*/MapValues.getString(vars, "att","text"),
			/*default*/MapValues.getString(vars, "def",""));			
	}

}
