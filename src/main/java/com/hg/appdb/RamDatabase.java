/*
 * Process-wide singleton that gives access to the $RAM database through one lazily opened session.
 * queryMaps turns a result set into a list of column-name maps, and executeUpdate returns an
 * integer result. The session is opened on first use and closed in finalize.
 */
package com.hg.appdb;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Session;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存型嵌入式数据库，可在程序运行时期使用，用于存储中间临时数据。
 */
public class RamDatabase extends HashMap {
  private static RamDatabase instance;
  // 内存数据连接
  private Session connection;
  
  /**
   * 获得内存型数据库
   */
  public static RamDatabase getInstance() {
    if (instance == null) {
      instance = new RamDatabase();
    }
    return instance;
  }
  
  private RamDatabase() {
  }
  
  /**
   * 获得数据库连接，首次调用时打开
   */
  private Session getConnection() throws HgException {
    if (connection == null) {
      // Connects to $RAM through the AppDbManager singleton with the fixed arguments HG and HG.
      // The session is then reused by every later call.
      connection = AppDbManager.getInstance().connect("$RAM", "HG", "HG");
    }
    return connection;
  }
  
  /**
   * 查询键值对集合
   */
  public List queryMaps(String sqlStr) throws HgException {
    RowSet rows = getConnection().queryRowSet(sqlStr);
    
    ArrayList list = new ArrayList();
    Row row;
    for (int i = 0; i < rows.size(); i++) {
      row = rows.get(i);
      Map map = new HashMap();
      for (int j = 0; j < rows.fieldSize(); j++) {
        // Values are taken by position and keyed by field name, so two columns with the same name
        // leave only the later value.
        map.put(rows.fieldAt(j).name, row.get(j));
      }
      list.add(map);
    }
    return list;
  }
  
  public int executeUpdate(String sqlStr) throws HgException {
    // The statement runs through queryInt, and its integer result is returned unchanged.
    return getConnection().queryInt(sqlStr);
  }
  
  /**
   * 关闭数据库连接
   */
  protected void finalize() throws Throwable {
    if (connection != null) {
      connection.close();
    }
  }
}
