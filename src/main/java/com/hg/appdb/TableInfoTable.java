/*
 * Temporary virtual table listing every table of the database's JDBC data sources, with schema
 * name, logical table name, underlying database table name and comment. selectAll walks the
 * schemas map and skips non-JDBC sources. It fetches each comment from the session's dbInfo with a
 * schema.table key.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DataSource;
import com.hg.sql.FieldCopier;
import com.hg.sql.Session;
import com.hg.sql.VirtualTable;
import com.hg.util.HgException;

import java.util.Iterator;
import java.sql.Types;

/**
 * 表信息视图
 */
public class TableInfoTable extends VirtualTable {
  private AppDatabase dbConfig;
  
  public TableInfoTable(AppDatabase dbConfig) {
    this.dbConfig = dbConfig;
    this.temporary = true;
    columns.add(new Field("SCHEMA_NAME", Types.VARCHAR));
    columns.add(new Field("TABLE_NAME", Types.VARCHAR));
    columns.add(new Field("DB_TABLE", Types.VARCHAR));

    columns.add(new Field("COMMENT", Types.VARCHAR));
  }

  protected RowSet selectAll(Session session) throws HgException {
    RowSet dst = new RowSet(FieldCopier.copyFields(this.columns));
    
    Iterator iter = dbConfig.tables.keySet().iterator();
    while (iter.hasNext()) {
      String schemaName = (String) iter.next();
      DataSource source = (DataSource) dbConfig.tables.get(schemaName);
      // Only sources whose type is exactly JDBC are listed.
      if (source.type.equals("JDBC")) {
        Iterator iter1 = source.tables.keySet().iterator();
        while (iter1.hasNext()) {
          String tblName = (String) iter1.next();
          // Tables of a JDBC source are cast to SqlTable, whose tableName supplies DB_TABLE.
          SqlTable table = (SqlTable) source.tables.get(tblName);
          
          Row row = dst.add();
          row.set(dst.fieldAt(0).name, source.name);
          row.set(dst.fieldAt(1).name, table.name);
          row.set(dst.fieldAt(2).name, table.tableName);
          // One comment lookup is made per table, under the TABLE category. Schema S1 and table
          // T1, for example, give the key S1.T1.
          row.set("COMMENT", session.database.dbInfo.getComment(session, "TABLE",
                  source.name + "." + table.name));
        }
      }
    }
    return dst;
  }
  
}
