package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.RowConditionBuilder;

/**
	Generates a series of DELETE statements, one for each row of a query over a single table.<p>

	Genera una serie de sentencias DELETE, una por cada fila de la query.<p>
	
	Génère une série d'instructions DELETE, une pour chaque ligne de la requête.<p>
	
	Genera una serie di istruzioni DELETE, una per ogni riga della query.<p> 
	
	@param rowSet RowSet with the source data / RowSet com os dados fonte / RowSet avec les données sources/ RowSet con i dati di provenienza
	@param table Table to be used / Tabela para usar / Tabella da usare / Tabella da usare
	@param tableAlias Table Alias (optional) / Apelido da tabela (opcional) / Alias della tabella (opzionale)
	
	@return A text with a series of DELETE statments / Un texto con una serie de sentencias DELETE generado a partir de los datos dados / Un texte avec une série d'instructions DELETE obtenue à partir de là  des données de la requête  / Un testo con una serie di istruzioni DELETE a partire dai dati passati
*/	

public class FuncDeleteSql extends FuncInsertSql {
	

	/**
		<pre>
		Builds a DELETE statement for each row
		</pre>
		@param rowSet The RowSet set
		@param tableName Table name to be used 
		@param aliasName Table alias
	 */
	protected String buildSql(RowSet rowSet,String tableName,String aliasName)
		throws HgException {	
		// Each row yields its own statement ending in ";" and a newline. An empty RowSet yields an
		// empty string.
		StringBuffer strB = new StringBuffer();		
		StringBuffer deleteSql = new StringBuffer("delete from ");
		// A non-empty alias replaces the table name as the DELETE target. The alias must not be
		// null, since its length is read.
		deleteSql.append(aliasName.length()==0?tableName:aliasName);
		deleteSql.append(" where ");				
		for (int r=0;r<rowSet.size();r++) {
			Row rowData = rowSet.get(r);
			// The shared "delete from X where " prefix is repeated for every row, followed by that
			// row's own condition.
			strB.append(deleteSql);
			strB.append(RowConditionBuilder.toConditionWithShortNames(rowData,true));
			strB.append(";\n");
		}		
		return strB.toString();		
	}
}
