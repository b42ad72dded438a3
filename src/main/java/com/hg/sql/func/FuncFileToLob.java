package com.hg.sql.func;

import com.hg.sql.BlobWriter;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;
import java.sql.Types;

/**
	<pre>
	Uploads a file to a blob field.<br/>
	Carga um arquivo em um campo tipo blob.<br/>
	Charge un fichier dans un champ de type Blob.<br/>
	Carica un file in un campo di tipo blob.<br/>
	</pre>
		
	@param id Identifier of the blob to be loaded / Identificador del blob a ser carregado / L'identifiant du blob à charger / Identificativo del blob da caricare
	@param file File name to be loaded / Nome do arquivo a ser carregado / Nom du fichier à charger / Nome del file da caricare
	@return Empty string / String vazia / Chaîne vide / Stringa vuota
*/
	
public class FuncFileToLob extends Function {
	
	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncFileToLob() {
		// Both the blob id and the file name are required.
		minParam=2;
		maxParam=2;
		defParams.add(new FuncParam("id", 12));
		defParams.add(new FuncParam("file", 12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		// id
		String id = MapValues.getString(vars,"id","");
		// file name
		String fileName = MapValues.getString(vars,"file","");
		// load
		BlobWriter blob = new BlobWriter(id);		
		// The load is the only effect. The function always returns an empty VARCHAR.
		blob.load(fileName);
		resDataType = Types.VARCHAR;
		return "";
	}

}
