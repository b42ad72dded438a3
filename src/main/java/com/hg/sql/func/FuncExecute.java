package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	Executes an SQL statement.
	
	Ejecuta una sentencia SQL.
	
	Met en oeuvre une instruction SQL.
	
	Eseguire un’istruzione SQL.
		
	@param SQL SQL statement to be executed. / Sentencia SQL a ser ejecutada  / L'instruction SQL à exécuter / Istruzione SQL da eseguire
	@param THROW Throws exception and cancels the execution in case of error (optional. Default value false). / Lanza una excepción y cancela la ejecución en caso de error (opcional. El valor por defecto es false) / Lance une exception et annule l'exécution en cas d'échec (optionnel. Valeur par défaut : false) / Lancia un'eccezione e annulla l'esecuzione in caso di errore (opzionale: valore predefinito false)
*/	

public class FuncExecute extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncExecute() {
		minParam=1;
		maxParam=2;
		defParams.add(new FuncParam("SQL",12));
		defParams.add(new FuncParam("THROW",12));
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {	
		try {
			conn.executeSql((String)vars.get("SQL"),blkExp);
			// The result type and value are read back from the session after the statement runs.
			resDataType = conn.resultCode;
			return conn.result;		
		} catch (Exception e) {
			// If THROW is not true, the failure is logged with its stack trace and an empty string
			// is returned.
			if (MapValues.getBoolean(vars,"THROW",false))
				throw new HgException(e);
			Log.error(HgException.getStackTraceMsg(e));
			return "";
		}
	}

}
