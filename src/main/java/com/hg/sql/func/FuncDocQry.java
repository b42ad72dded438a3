package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.doc.DocConn;
import com.hg.doc.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.RowSetFormatter;

import java.util.HashMap;

/**
	<pre>
	Executes a SQL SELECT statement in a document.<br/>
	Ejecuta una sentencia SQL SELECT en un documento.<br/>
	Exécute une instruction SQL SELECT dans un document.<br/>
	Esegue un'istruzione SQL SELECT in un documento.
	</pre>
	@param conn Name of the connector to be used / Nombre de la conexión a emplear  / Le nom de la connexion à l'administrateur d'objet / Il nome della connessione da utilizzare
	@param sql SELECT statement / Sentencia SELECT / L'instruction SELECT / Istruzione SELECT
	@param format Output format / Formato de la salida  / Format de sortie / Formato di uscita
*/	

public class FuncDocQry extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */		
	public FuncDocQry() {
		// The connector name and SQL are required. format is optional and defaults to "".
		minParam=2;
		maxParam=3;	
		defParams.add(new FuncParam("conn", 12));
		defParams.add(new FuncParam("sql", 12));		
		defParams.add(new FuncParam("format", 12));
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		
		// Document
		XDoc xDoc = (XDoc)conn.resultCache.get("$XDOC$");	
		// Connection
		DocConn docConn = xDoc.getConn(conn, MapValues.getString(vars,"conn",""));
		// Sql
		String sql = MapValues.getString(vars,"sql","");
		// query
		String format = MapValues.getString(vars,"format","");
		// When getConn returns null, the SQL runs on the session itself instead of a document
		// connector.
		RowSet rowSet;
		try {
			if (docConn!=null) rowSet = docConn.query(sql);
				else rowSet = conn.queryRowSet(sql);
		} catch (HgException e) {
			// An HgException passes through unchanged. Any other exception is wrapped, so callers
			// only ever see HgException.
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
		// The format match ignores case. "xml" and "txt" return formatted text; any other value,
		// including "", returns the RowSet itself.
		if (format.equalsIgnoreCase("xml"))	{
			return RowSetFormatter.toXml(rowSet);
		} else if (format.equalsIgnoreCase("txt")) {
			return RowSetFormatter.toTxt(rowSet);
		} else 
			return rowSet;
	}

}
