/*
 * Temporary virtual table listing every column of every table in the database's JDBC data sources.
 * Each column gets one row with its type code, type name, expression, sequence, not-null flag and
 * comment. selectAll walks the database's tables map by schema and skips non-JDBC sources. It
 * looks each comment up through the session's dbInfo with a schema.table.column key.
 */
package com.hg.appdb;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DataSource;
import com.hg.sql.FieldCopier;
import com.hg.sql.Session;
import com.hg.sql.Table;
import com.hg.sql.VirtualTable;
import com.hg.util.HgException;

import java.util.Iterator;
import java.sql.Types;

/**
 * 列信息视图
 */
public class ColumnInfoTable extends VirtualTable {
  private AppDatabase dbConfig;
  
  public ColumnInfoTable(AppDatabase dbConfig) {
    this.dbConfig = dbConfig;
    this.temporary = true;
    columns.add(new Field("SCHEMA_NAME", Types.VARCHAR));
    columns.add(new Field("TABLE_NAME", Types.VARCHAR));
    columns.add(new Field("COLUMN_NAME", Types.VARCHAR));

    columns.add(new Field("DATA_TYPE", Types.VARCHAR));
    columns.add(new Field("DATA_TYPE_NAME", Types.VARCHAR));
    columns.add(new Field("FIELD_EXP", Types.VARCHAR));
    columns.add(new Field("SEQUENCE_NAME", Types.VARCHAR));
    
    columns.add(new Field("NOTNULL", Types.BOOLEAN));
    
    columns.add(new Field("COMMENT", Types.VARCHAR));
  }

  protected RowSet selectAll(Session session) throws HgException {
    RowSet dst = new RowSet(FieldCopier.copyFields(this.columns));

    Iterator iter = dbConfig.tables.keySet().iterator();
    while (iter.hasNext()) {
      String schemaName = (String) iter.next();
      DataSource source = (DataSource) dbConfig.tables.get(schemaName);
      // Only sources whose type is exactly JDBC contribute rows; other schemas are passed over
      // silently.
      if (source.type.equals("JDBC")) {
        Iterator iter1 = source.tables.keySet().iterator();
        while (iter1.hasNext()) {
          String tblName = (String) iter1.next();
          Table table = (Table) source.tables.get(tblName);
          for (int i = 0; i < table.columns.size(); i++) {
            // Every column of a JDBC source's tables is cast to ColumnField, so such tables must
            // hold ColumnField entries or a ClassCastException follows.
            ColumnField column = (ColumnField) table.columns.get(i);
            Row row = dst.add();
            // SCHEMA_NAME comes from source.name, not from the map key used to find the source.
            row.set(dst.fieldAt(0).name, source.name);
            row.set(dst.fieldAt(1).name,  table.name);
            row.set(dst.fieldAt(2).name,  column.name);

            // The numeric type code is stored as text, and DbTypes supplies the readable name in
            // the next column. A type of 12, for example, gives DATA_TYPE "12".
            row.set(dst.fieldAt(3).name,  String.valueOf(column.type));
            row.set(dst.fieldAt(4).name,  DbTypes.getTypeStr(column.type));
            row.set(dst.fieldAt(5).name,  column.expression);
            row.set(dst.fieldAt(6).name,  column.seq);

            Field field = dst.fieldAt(7);
            row.set(field.name,  Boolean.valueOf(column.notnull));
            // The comment key joins schema, table and column with dots under the TABLE_COLUMN
            // category. Schema S1, table T1 and column C1 give S1.T1.C1. This costs one lookup per
            // column.
            row.set("COMMENT", session.database.dbInfo.getComment(session, "TABLE_COLUMN",
                    source.name + "." + table.name + "." + column.name));
          }
        }
      }
    }
    
    return dst;
  }
  
}
