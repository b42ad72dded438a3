/*
 * Holds one database entry (name, url, charset) and converts it to and from a map keyed F_NAME,
 * F_URL and F_CHARSET. The static helpers turn a RowSet into a list of configs and back. They use
 * the same three keys as column names, so the two directions match.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

/**
 * 数据库配置
 */
public class DbConfig {
  /** 数据库名称 */
  public String name = "";
  /** 数据库路径 */
  public String url = "";
  /** 字符集 */
  public String charset = "";
  
  public DbConfig() {
  }
  
  public DbConfig(HashMap mapRow) {
    // Keys missing from the map set the fields to null, replacing the empty-string defaults.
    name = (String) mapRow.get("F_NAME");
    url = (String) mapRow.get("F_URL");
    charset = (String) mapRow.get("F_CHARSET");
  }
  
  public HashMap toMap() {
    HashMap mapRow = new HashMap();
    mapRow.put("F_NAME", name);
    mapRow.put("F_URL", url);
    mapRow.put("F_CHARSET", charset);
    return mapRow;
  }
  
  /**
   * 反解析，根据数据集生成配置列表
   */
  public static ArrayList fromRowSet(RowSet rows) throws HgException {
    ArrayList dst = new ArrayList();
    
    for (int i = 0; i < rows.size(); i++) {
      DbConfig cfg = new DbConfig(rows.get(i).toMap());
      dst.add(cfg);
    }

    return dst;
  }
  
  public static RowSet toRowSet(ArrayList configList) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_NAME", Types.VARCHAR));
    fields.add(new Field("F_URL", Types.VARCHAR));
    fields.add(new Field("F_CHARSET", Types.VARCHAR));

    RowSet rowset = new RowSet(fields);
    for (int i = 0; i < configList.size(); i++) {
      // The list must hold only DbConfig objects, or this cast throws ClassCastException.
      DbConfig cfg = (DbConfig) configList.get(i);
      rowset.add(new Row(cfg.toMap()));
    }
    
    return rowset;
  }

}
