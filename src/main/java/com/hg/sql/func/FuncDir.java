package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DirectoryItem;
import com.hg.sql.DirectoryNode;
import com.hg.sql.FuncParam;
import com.hg.sql.Privileges;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.sql.Types;

/**
	<pre>
	Lists the entries for a directory.<br/>
	Lista los elementos de un directorio.<br/>
	Liste les entrées d'un répertoire.<br/>
	Elenca le voci in una directory.<br/>
	</pre>	
	@return The list of nodes in the directory / La lista de nodos del directorio / La liste des noeuds du répertoire / La lista di nodi nella directory
*/	

public class FuncDir extends Function {

	/**
		<pre>
		Creates a new function
		</pre>
	 */
	public FuncDir() {
		// The path is optional. When omitted it reads as "", and the listing is made for that
		// empty path.
		minParam=0;
		maxParam=1;		
		defParams.add(new FuncParam("path",12));		
	}
		
	/**
		<pre>
		Executes the function
		</pre>
		@param vars Variables with the values of the parameters
	*/
	protected Object calculate(HashMap vars) throws HgException {
		String path = MapValues.getString(vars,"path","");
		// The privilege check runs before anything is built, so a refused path produces no rows.
		Privileges.checkName(conn, "LIST_DIRECTORY", path);
		// RowSet
		ArrayList fields = new ArrayList();
		// Four VARCHAR columns. TYPE holds DIR or ITEM, and FOR is empty for directories.
		fields.add(new Field("NAME", Types.VARCHAR));		
		fields.add(new Field("TYPE", Types.VARCHAR));
		fields.add(new Field("FOR", Types.VARCHAR));
		fields.add(new Field("COMMENT", Types.VARCHAR));	
		RowSet res = new RowSet(fields);
		// Listing
		Map items = conn.database.directory.listEntries(conn, path);
		Iterator it = items.keySet().iterator();
		while (it.hasNext()) {
			String nm = (String)it.next();
			Object item = items.get(nm);
			Row row = res.add();
			// Rows follow the map's key order. Any entry that is not a DirectoryNode is cast to
			// DirectoryItem.
			if (item instanceof DirectoryNode) {				
				row.set("NAME",nm);
				row.set("TYPE","DIR");
				row.set("FOR","");								
			} else {
				row.set("NAME",nm);
				row.set("TYPE","ITEM");
				row.set("FOR",((DirectoryItem)item).forValue);								
			}
			// The comment key is the full path joined with "/". For example, path "a/b" and entry
			// "c" give "a/b/c". With path "" it is just the entry name.
			String key = path.length()>0?path+"/"+nm:nm;
			row.set("COMMENT", conn.database.dbInfo.getComment(conn,"DIRECTORY", key));
		}		
		resDataType = 9001;
		return res;		
	}
	
}
