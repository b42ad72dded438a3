package com.hg.sql.func;

import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Devuelve un objeto RowSet asociado al documento.<br/>
	Returns a RowSet associate to the document.<br/>
	Retourne un RowSet associé au document.<br/>
	Restituisce un RowSet associato al documento.
	</pre>
	@param obj Name of the object to be returned / Nombre del objetoa devolver / Le nom de l'objet à renvoyer / Il nome dell'oggetto da restituire
	@param qry Indicates that the object has to be built during the SQL query on the database (optional) / Indica si el objeto debe construirse durante la consulta SQL a la base de datos (opcional) / Indique si l'objet doit être construit pendant l'interrogation SQL de la base de données (optionnel) / Indica se l'oggetto deve essere costruito durante la consultazione SQL nel database (opzionale)
*/	

public class FuncDocSet extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */	
	public FuncDocSet() {
		// obj is required. qry is optional and reads as false when omitted.
		minParam=1;
		maxParam=2;		
		defParams.add(new FuncParam("obj", 12));
		defParams.add(new FuncParam("qry", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// The document comes from the "$XDOC$" cache entry and must be present. qry chooses
		// whether getRowSet builds the object during the database query.
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");
		return xDoc.getRowSet(
			/*conection*/conn,	
			/*object*/MapValues.getString(vars, "obj",""),
			/*query*/MapValues.getBoolean(vars, "qry",false));	
	}

}
