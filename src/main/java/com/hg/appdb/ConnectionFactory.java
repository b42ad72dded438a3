/*
 * Returns a JDBC connection for a data source name; this base version always returns null.
 */
package com.hg.appdb;

import com.hg.util.HgException;

import java.sql.Connection;

/**类 ConnectionFactory 数据库连接工厂，默认实现返回null
 */
public class ConnectionFactory{

   public Connection connect(String dsName) throws HgException{
      return null;
   }

}
