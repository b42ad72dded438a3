package com.hg.sql.func;

import com.hg.sql.DirectoryNode;
import com.hg.sql.FuncParam;
import com.hg.sql.Privileges;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
	<pre>
	Returns the description of the fields' list of a directory<br/>
	Lista descrição dos campos de um diretório<br/>
	Liste les fields d'un répertoire<br/>
	Elenca i campi in una directory<br/>
	</pre>	
	@return The field's description list / Lista descrição dos campos / La liste des fields / Lista dei campi
*/	

public class FuncDirFields extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncDirFields() {
		// Here the path is required, unlike the directory listing, where it may be omitted.
		minParam=1;
		maxParam=1;		
		defParams.add(new FuncParam("path", 12));
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		String path = MapValues.getString(vars,"path","");
		// The result type is set first. If the privilege check below fails, it throws and no
		// description is returned.
		resDataType = 9001;
		// authorization
		Privileges.checkName(conn, "LIST_DIRECTORY", path);
		// Calculate
		return DirectoryNode.describeFields(conn, path);
	}
}
