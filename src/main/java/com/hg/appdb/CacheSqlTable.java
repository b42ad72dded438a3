package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FieldCopier;
import com.hg.sql.Session;
import com.hg.sql.VirtualTable;
import com.hg.util.HgException;
import com.hg.util.SqlCacheItem;

/**
 * 缓存SQL视图
 */
public class CacheSqlTable extends VirtualTable {
  private AppDatabase dbConfig;
  
  public CacheSqlTable(AppDatabase dbConfig) {
    this.name = "CACHE_SQL";
    this.dbConfig = dbConfig;
    this.temporary = true;
    columns.add(new Field("SQL_NO", 12));
    columns.add(new Field("SQL_STR", 12));
    columns.add(new Field("ACCESS_TIMES", 12));
  }

  /**
   * Lists cached statements first, then history entries, with one running number across both
   * lists.
   */
  protected RowSet selectAll(Session session) throws HgException {
    RowSet dst = new RowSet(FieldCopier.copyFields(this.columns));
    // idx is not reset between the two loops, so with 3 cached statements the history rows start
    // at number 3.
    int idx = 0;
    SqlCacheItem pair = null;
    
    for (int i = 0; i < dbConfig.cache.statements.size(); i++) {
      pair = (SqlCacheItem) dbConfig.cache.statements.get(i);
      Row row = dst.add();
      row.set(dst.fieldAt(0).name, String.valueOf(idx++));
      row.set(dst.fieldAt(1).name, pair.sql);
      row.set(dst.fieldAt(2).name, String.valueOf(pair.accessTimes));
    }
    
    for (int i = 0; i < dbConfig.cache.history.size(); i++) {
      pair = (SqlCacheItem) dbConfig.cache.history.get(i);
      Row row = dst.add();
      row.set(dst.fieldAt(0).name, String.valueOf(idx++));
      row.set(dst.fieldAt(1).name, pair.sql);
      row.set(dst.fieldAt(2).name, String.valueOf(pair.accessTimes));
    }
    
    return dst;    
  }
}
