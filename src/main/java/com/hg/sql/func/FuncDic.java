package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Returns one of the system's dictiones.<br/>
	Devuelve uno de los diccionarios del sistema.<br/>
	Retorna sobre um dos dicionários do sistema.<br/>
	Restituisce uno dei dizionari di sistema.	
	</pre>
	@param dicName Name of the dictionary to be returned / Nombre del diccionario a devolver / Nom du dictionnaire a renvoyer / Nome del dizionario da restituire	
	@return RowSet with the dictionary values / RowSet com os valores do dicionário / RowSety avec les valeurs du dictionnaire / RowSet con i valori del dizionario 
*/	

public class FuncDic extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncDic() {
		// Exactly one argument: the dictionary name.
		minParam=1;
		maxParam=1;
		defParams.add(new FuncParam("dicName",12));		

	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters		
	*/		
	protected Object calculate(HashMap vars) throws HgException {		
		// name	
		String name = MapValues.getString(vars,"dicName","").toUpperCase();
		// execute
		resDataType = 9001;
		// The name is upper-cased first, so the caller's case does not matter. It runs as a
		// statement on the session, and the result comes back as a RowSet with result type 9001.
		return conn.execStatement(name).toRowSet(conn);
	}

}
