/*
 * Serves the APP database manager connection in two ways: it answers queries on the single view
 * V_DATABASE, and it executes ALTER statements that restart or stop the APP server or change a
 * database's settings. Queries build an in-memory row set from the manager's database map and pass
 * it to FieldCopier.filter with the where text and condition. onExecute reports its outcome
 * through the inherited result and resultCode fields.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.AlterStatement;
import com.hg.sql.Condition;
import com.hg.sql.DbContext;
import com.hg.sql.FieldCopier;
import com.hg.sql.ScriptExecutor;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * APP数据库服务管理连接，用于管理APP服务器
 */
public class AppDbDriver extends ScriptExecutor {

  public AppDbDriver(DbContext dc) {
    super(dc);
  }
  
  /**
   * Filters by where text only, with no condition.
   */
  public RowSet queryRows(String schemaName, String tableName, ArrayList colList, String whereStr)
          throws HgException {
    return queryRowsWith(schemaName, tableName, colList, whereStr, null);
  }
  
  /**
   * 查询数据表和视图
   */
  public RowSet queryRowsWith(String schemaName, String tableName,
          ArrayList colList, String whereStr, Condition condition)
          throws HgException {
    RowSet dst = null;
    Row row = null;
    
    // Any table name other than V_DATABASE, compared case-sensitively, falls through to the
    // not-found exception. The schema name plays no part here.
    if (tableName.equals("V_DATABASE")) {
      ArrayList fieldList = new ArrayList();
      fieldList.add(new Field("DB_NAME"));
      fieldList.add(new Field("DB_URL"));
      fieldList.add(new Field("DB_CHARSET"));

      dst = new RowSet(fieldList);
      // The inherited connection is cast to AppDbManager, and its databases map supplies one row
      // per entry, in the map's iteration order.
      AppDbManager dbManager = (AppDbManager) this.connection;
      Iterator iter = dbManager.databases.keySet().iterator();
      while (iter.hasNext()) {
        row = dst.add();
        AppDatabase db = (AppDatabase) dbManager.databases.get(iter.next());
        row.set("DB_NAME", db.name);
        row.set("DB_URL", db.dataPath);
        // The DB_CHARSET column takes the database's rootPath value.
        row.set("DB_CHARSET", db.rootPath);
      }
      // The full list is built first and filtered afterwards, so every database is read on each
      // query.
      return FieldCopier.filter(this, dst, whereStr, condition);
    }

    throw new HgException("表或视图不存在");
  }

  /**
   * This is true only for V_DATABASE with an empty schema name; queryRowsWith does not check
   * the schema name.
   */
  public boolean isResolvable(String schemaName, String tableName) {
    if (schemaName.length() == 0) {
      if (tableName.equals("V_DATABASE")) {
        return true;
      }
    }
    return false;
  }

  /**
   * 数据库服务管理
   */
  protected void onExecute(AlterStatement stat) throws HgException {
    // Only the SERVER and DATABASE alter types act. Any other type falls through and still sets
    // result 0 and code -5.
    if (stat.alterType.equals("SERVER")) {
      // Under SERVER, action code 12 starts or restarts the server, 13 stops it, and any other
      // code is rejected with an exception.
      if (stat.actionCode == 12) {
        AppDbServer server = AppDbServer.getInstance();
        // 已启动的服务先关闭, 再按新的安全设置和端口重新启动
        if (server.isStart()) {
          server.stop();
        }
        // Security is switched on by the presence of the SECURITY option key alone, whatever its
        // value.
        server.setSecurity(stat.options.containsKey("SECURITY"));
        if (stat.options.containsKey("PORT")) {
          // 1980 is the default handed to MapValues.getInt for the PORT key.
          server.start(MapValues.getInt(stat.options, "PORT", 1980));
        } else {
          server.start();
        }
        
      } else if (stat.actionCode == 13) {
        AppDbServer server = AppDbServer.getInstance();
        // Stop is called without checking isStart, unlike the restart path above.
        server.stop();

      } else {
        throw new HgException(ResourceUtil.getString("mgrconn.3"));
      }

    } else if (stat.alterType.equals("DATABASE")) {
      // The database name and the whole options map pass unchanged to the connection's
      // alterDatabase.
      this.connection.alterDatabase(stat.databaseName, stat.options);
    }
    
    // Each statement that gets this far ends with result 0 and result code -5.
    this.result = new Long(0L);
    this.resultCode = -5;
  }
  
}
