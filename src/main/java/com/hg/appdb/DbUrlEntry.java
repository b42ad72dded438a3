/*
 * Holds one database name and path pair and converts it to and from a map keyed F_NAME and F_URL.
 * The static helpers map a RowSet to a list of entries and back, using the same keys as column
 * names.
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
 * 数据库路径项
 */
public class DbUrlEntry {
  /** 数据库名称 */
  public String name = "";
  /** 数据库路径 */
  public String url = "";

  public DbUrlEntry() {
  }
  
  public DbUrlEntry(HashMap mapRow) {
    // Keys missing from the map set the fields to null rather than keeping the empty defaults.
    name = (String) mapRow.get("F_NAME");
    url = (String) mapRow.get("F_URL");
  }
  
  public HashMap toMap() {
    HashMap mapRow = new HashMap();
    mapRow.put("F_NAME", name);
    mapRow.put("F_URL", url);
    return mapRow;
  }
  
  /**
   * 反解析，根据数据集生成路径项列表
   */
  public static ArrayList fromRowSet(RowSet rows) throws HgException {
    ArrayList dst = new ArrayList();
    
    for (int i = 0; i < rows.size(); i++) {
      DbUrlEntry config = new DbUrlEntry(rows.get(i).toMap());
      dst.add(config);
    }

    return dst;
  }
  
  public static RowSet toRowSet(ArrayList configList) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_NAME", Types.VARCHAR));
    fields.add(new Field("F_URL", Types.VARCHAR));

    RowSet rowset = new RowSet(fields);
    for (int i = 0; i < configList.size(); i++) {
      // Elements of the list are cast to DbUrlEntry, so any other element type throws
      // ClassCastException.
      DbUrlEntry config = (DbUrlEntry) configList.get(i);
      rowset.add(new Row(config.toMap()));
    }
    
    return rowset;
  }

}
