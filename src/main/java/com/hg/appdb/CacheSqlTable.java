/*
 * Temporary virtual table CACHE_SQL that lists the SQL strings held in a database's connection
 * pool, each with a running row number and its hit count. selectAll reads the pool's primary list
 * and then its secondary list into one row set.
 */
package com.hg.appdb;

import java.sql.Types;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FieldCopier;
import com.hg.sql.Session;
import com.hg.sql.VirtualTable;
import com.hg.util.HgException;
import com.hg.util.CacheEntry;

/**
 * 缓存SQL视图
 */
public class CacheSqlTable extends VirtualTable {
  private AppDatabase dbConfig;
  
  public CacheSqlTable(AppDatabase dbConfig) {
    this.name = "CACHE_SQL";
    this.dbConfig = dbConfig;
    this.temporary = true;
    columns.add(new Field("SQL_NO", Types.VARCHAR));
    columns.add(new Field("SQL_STR", Types.VARCHAR));
    columns.add(new Field("ACCESS_TIMES", Types.VARCHAR));
  }

  protected RowSet selectAll(Session session) throws HgException {
    RowSet dst = new RowSet(FieldCopier.copyFields(this.columns));
    // idx keeps counting across both lists, so primary entries come first. For example, 2 primary
    // and 1 secondary entries give SQL_NO values 0, 1 and 2.
    int idx = 0;
    CacheEntry pair = null;
    // The statement cache is created on the first cached SELECT.
    if (dbConfig.connectionPool == null) {
      // With no pool the result is an empty row set that still carries the three columns.
      return dst;
    }
    
    for (int i = 0; i < dbConfig.connectionPool.primary.size(); i++) {
      pair = (CacheEntry) dbConfig.connectionPool.primary.get(i);
      Row row = dst.add();
      // Columns are addressed by position in dst, so the constructor's order (SQL_NO, SQL_STR,
      // ACCESS_TIMES) must be kept.
      row.set(dst.fieldAt(0).name, String.valueOf(idx++));
      row.set(dst.fieldAt(1).name, pair.key);
      // Hit counts are stored as text because ACCESS_TIMES is declared VARCHAR.
      row.set(dst.fieldAt(2).name, String.valueOf(pair.hits));
    }
    
    for (int i = 0; i < dbConfig.connectionPool.secondary.size(); i++) {
      pair = (CacheEntry) dbConfig.connectionPool.secondary.get(i);
      Row row = dst.add();
      row.set(dst.fieldAt(0).name, String.valueOf(idx++));
      row.set(dst.fieldAt(1).name, pair.key);
      row.set(dst.fieldAt(2).name, String.valueOf(pair.hits));
    }
    
    return dst;    
  }
}
