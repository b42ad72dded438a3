/*
 * Session of an APP database that runs internal SQL of the form "dbName statement" on a named JDBC
 * data source, after substituting evaluated expressions. It also keeps every JDBC source in step
 * with its own auto-commit setting and closing. Each override first calls the parent, then walks
 * the database's tables map. It passes this session to each JDBC source, cast as DbSession.
 */
package com.hg.appdb;

import com.hg.sql.DataSource;
import com.hg.sql.ExprUtil;
import com.hg.sql.ParseContext;
import com.hg.sql.Privileges;
import com.hg.sql.Session;
import com.hg.sql.SqlExpression;
import com.hg.sql.TableInfo;
import com.hg.util.HgException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * APP数据库会话
 */
public class InternalSqlSession extends Session {
  
  public InternalSqlSession(AppDatabase database, TableInfo g) {
    super(database, g);
  }
  
  /**
   * 执行内部SQL，格式为“数据库名 SQL语句”，两个&之间的部分按表达式求值后替换
   */
  public Object executeInternalSql(ParseContext g, String sql) throws HgException {
    Object dst = null;
    String appSql = sql;
    // 替换&之间的表达式
    if (appSql.indexOf("&") >= 0) {
      // Splitting on & makes the odd-indexed pieces the text between a pair of ampersands. For
      // example, "db1 select &1+1& x" splits into "db1 select ", "1+1" and " x". Only "1+1" is
      // evaluated, and its value replaces the middle piece.
      String[] tmps = appSql.split("&");
      StringBuffer strBuff = new StringBuffer();
      for (int i = 0; i < tmps.length; i++) {
        if (i % 2 == 1) {
          // A blank expression between ampersands is dropped, so "&&" or "& &" adds nothing to the
          // text.
          if (tmps[i].trim().length() > 0) {
            // Only the first expression returned by splitExpressions is evaluated; any further
            // ones in the same piece are ignored.
            SqlExpression expr = new SqlExpression(g, ExprUtil.splitExpressions(tmps[i])[0]);
            expr.execute(this);
            strBuff.append(expr.value);
          }
        } else {
          strBuff.append(tmps[i]);
        }
      }
      appSql = strBuff.toString();
    }
    // 检查完整性，获取数据库名
    if (appSql.indexOf(" ") >= 0) {
      // The database name is everything before the first space, so a leading space yields an empty
      // name.
      String dbName = appSql.substring(0, appSql.indexOf(" "));
      String sql2 = appSql.substring(appSql.indexOf(" ") + 1);
      DataSource dbUrl = getDataSource(dbName);
      
      if (dbUrl.type.equals("JDBC")) {
        DbSession subSession = (DbSession) dbUrl;
        // The schema privilege check runs before the statement, so a failing check stops
        // execution.
        Privileges.checkSchema(this, "EXECUTE_SCHEMA", dbUrl);
        dst = subSession.executeSql(this, sql2);
      } else {
        throw new HgException("非JDBC模式不能执行内部SQL");
      }
    } else {
      throw new HgException("内部SQL格式错误");
    }
    
    return dst;
  }

  /**
   * 设置自动提交，同时作用于所有JDBC数据源
   */
  public void setAutoCommit(boolean autoCommit) throws HgException {
    // The session's own flag changes before the data sources. If one source throws, sources later
    // in the map keep their old setting.
    super.setAutoCommit(autoCommit);
    
    HashMap map = ((AppDatabase) database).tables;
    Iterator iter = map.keySet().iterator();
    while (iter.hasNext()) {
      Object schemaName = iter.next();
      DataSource source = (DataSource) map.get(schemaName);
      
      if (source.type.equals("JDBC")) {
        DbSession subSession = (DbSession) source;
        subSession.setAutoCommit(this, autoCommit);
      }
    }
  }

  /**
   * 关闭所有，同时关闭所有JDBC数据源的会话
   */
  public void close() throws HgException {
    // The parent session closes first. If closing one JDBC source throws, sources later in the map
    // are not closed.
    super.close();
    
    HashMap map = ((AppDatabase) database).tables;
    Iterator iter = map.keySet().iterator();
    while (iter.hasNext()) {
      Object schemaName = iter.next();
      DataSource source = (DataSource) map.get(schemaName);
      
      if (source.type.equals("JDBC")) {
        DbSession subSession = (DbSession) source;
        subSession.closeSession(this);
      }
    }
  }
  
}
