/*
 * File-backed table whose rows live in a RowSet loaded lazily from the table's file and written
 * back only when flushHook runs. Selects, filters and inserts each load the cache on first use,
 * while removeRows expects it to be loaded already. init drops the cache's stored data if the
 * cache exists.
 */
package com.hg.appdb;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.DataSource;
import com.hg.sql.FieldCopier;
import com.hg.sql.Session;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 内存表，用临时文件记录数据
 */
public class MemoryTable extends FileTable {
  // 内存表数据，首次访问时从临时文件载入
  private RowSet cache;
  
  public MemoryTable(String tableName, DataSource dataSource) {
    super(tableName, dataSource);
    this.storageMode = 1;
  }

  public MemoryTable(String tableName, DataSource dataSource, ArrayList tableColumns) {
    super(tableName, dataSource, tableColumns);
    this.storageMode = 1;
  }

  public MemoryTable(String tableName, DataSource dataSource, String tableFileName,
          ArrayList tableColumns) {
    super(tableName, dataSource, tableFileName, tableColumns);
    this.storageMode = 1;
  }

  protected RowSet selectAll(Session session) throws HgException {
    RowSet dst = null;
    if (cache == null) {
      cache = new RowSet(columns, this.filePath());
    }
    // The result is a separate RowSet over a cloned column list, so rows appended to it do not
    // enter the cache.
    dst = new RowSet((ArrayList) columns.clone());
    dst.addAll(cache);
    
    return dst;
  }

  protected RowSet selectFiltered(Session session, String colName, Condition condition)
          throws HgException {
    if (cache == null) {
      cache = new RowSet(columns, this.filePath());
    }
    // Filtering runs on the cache itself, so it sees every row inserted since the load.
    return FieldCopier.filter(session, cache, colName, condition);
  }

  protected void storeRows(Session session, RowSet rows) throws HgException {
    // The cache is loaded from the file first if no select ran before.
    if (cache == null) {
      cache = new RowSet(columns, this.filePath());
    }
    // Inserted rows only join the in-memory cache; nothing reaches the file until flushHook runs.
    cache.addAll(rows);
  }

  protected void removeRows(Session session, RowSet rows) throws HgException {
    // Each row in rows removes every equal cache row. j steps back after a removal so the row that
    // moved into slot j is also checked. This method does not load the cache itself.
    for (int i = 0; i < rows.size(); i++) {
      Row row0 = rows.get(i);
      for (int j = 0; j < cache.size(); j++) {
        if (row0.equals(cache.get(j))) {
          cache.remove(j--);
        }
      }
    }
  }
  
  /**
   * 写入临时文件
   */
  protected void flushHook() throws HgException {
    if (cache == null) {
      cache = new RowSet(columns, this.filePath());
    }
    // Parent directories are created before writing, so a first flush into a new location can
    // succeed.
    createParentDirs();
    cache.writeData();
  }

  /**
   * 删除临时文件
   */
  public void init() throws HgException {
    // A table whose cache was never loaded drops nothing here.
    if (cache != null) {
      cache.dropFully();
    }
  }
}
