package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

/**
 * 服务端数据库对象
 */
public class DbConn
{
  protected Session connection;
  private RowSet rowSet;
  private String resMsg;

  public RowSet getRowSet()
  {
    return rowSet;
  }

  public String getResMsg()
  {
    return resMsg;
  }

  public DbConn(Session conn)
  {
    connection = conn;
  }

  /**
   * 执行insert update delete
   * @param sql String
   * @return int
   */
  public int executeUpdate(String sql) throws HgException
  {
    return connection.queryInt(sql);
  }

  /**
   * 执行任意sql语句
   * @param sql String
   */
  public void execute(String sql) throws HgException
  {
    connection.execute(sql);

    // After execute() the session result is either a RowSet or a message string; resMsg then holds
    // the row count or that message, and rowSet is cleared for the message case.
    if (connection.result instanceof RowSet)
    {
      this.rowSet = (RowSet)connection.result;
      resMsg = String.valueOf(rowSet.size());
    }
    else
    {
      resMsg = (String)connection.result;
      rowSet = null;
    }
  }

  /**
   * 执行select
   * @param sql String
   * @return RowSet
   */
  public RowSet executeQuery(String sql) throws HgException
  {
    return connection.queryRowSet(sql);
  }

  /**
   * 执行表达式
   * @param exprStr String
   * @return Object
   */
  public Object eval(String exprStr) throws HgException
  {
    // A blank expression is never parsed and gives an empty string. Only the first part returned
    // by ExprUtil.splitStatements is evaluated; any later parts are dropped.
    if (exprStr.trim().length() > 0)
    {
      exprStr = ExprUtil.splitStatements(exprStr)[0];

      SqlExpression expr = new SqlExpression(null, exprStr);

      expr.execute(connection);

      return expr.value;
    }

    return ""; // 返回空串
  }
}
