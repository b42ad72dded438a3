/*
 * Table subtype for the APP database's configuration tables, adding no behaviour of its own.
 */
package com.hg.appdb;

import com.hg.sql.DataSource;
import com.hg.sql.Table;

/**
 * APP数据库用于配置的表
 */
public class AppTable extends Table {

  public AppTable(String name, DataSource source) {
    super(name, source);
  }

}
