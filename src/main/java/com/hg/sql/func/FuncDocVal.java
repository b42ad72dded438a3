package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Returns the value of an object from the source document contained in session.<br/>
	Devuelve el valor de un objeto DOC/XML del documento origen residente en la sesión.<br/>
	Renvoie la valeur d'un objet DOC/XML dans le document source contenu dans la session.<br/>
	Restituisce il valore di un oggetto DOC/XML nel documento sorgente contenuto nella sessione.<br/>
	</pre>
	@param obj XPATH to the target object / XPATH al objeto objetivo / XPATH de l'objet / XPATH all'oggetto destinazione	
	@param val Name of the value to be returned / Nombre del valor a devolver / Nom de la valeur à renvoyer / Nome del valore da restituire
	@param def Value to be assigned to the field if the object is not present / Valor asignado al campo si no existe el objeto / Valeur affectée au champ si l'objet n'est pas présent / Valore assegnato al campo se l'oggetto non è presente
*/	

public class FuncDocVal extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */	
	public FuncDocVal() {
		// Only obj is required. val and def both default to "".
		minParam=1;
		maxParam=3;		
		defParams.add(new FuncParam("obj", 12));
		defParams.add(new FuncParam("val", 12));
		defParams.add(new FuncParam("def", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// The document comes from the "$XDOC$" cache entry. If it is absent, xDoc is null and the
		// call throws NullPointerException.
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");
		return xDoc.getObjVal(
			/*object*/MapValues.getString(vars, "obj",""),
			/*value*/MapValues.getString(vars, "val",""),
			/*default*/MapValues.getString(vars, "def",""));	
	}

}
