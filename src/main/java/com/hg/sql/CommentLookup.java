/*
 * Answers key-to-text lookups for one comment type code against a data source's COMMENT table. The
 * first lookup calls load, which copies the matching rows into an in-memory KEY/VALUE set and
 * sorts it by key so that lookup can binary-search it. After reset, the next lookup loads the
 * table again.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
* 内部助手类，实现注释查询功能。该类负责从数据源中加载注释数据，并基于此数据提供键值查询服务。
* 查询采用二分法实现。
*/
class CommentLookup {
  private String typeCode;
  private DataSource source;
  // 用于存储注释数据的 RowSet
  public RowSet table; 
  // 标记数据是否已加载
  private boolean loaded; 


  /**
  * 构造函数，初始化 CommentLookup 实例。
  *
  * @param source 数据源对象。
  * @param typeCode 注释类型码，对应 COMMENT 表中的 F_TYPE 字段。
  */
  public CommentLookup(DataSource source, String typeCode) {
    this.typeCode = typeCode;
    this.source = source;
  }

  /**
  * 根据键获取注释值。
  *
  * 该方法首先检查数据是否已加载（如果未加载则加载数据），
  * 然后使用二分法在有序的注释数据中查找指定的键，并返回对应的注释值。
  *
  * @param key 要查找的键。
  * @return 注释值，若未找到则返回空字符串。
  * @throws HgException 如果加载数据或查询过程中发生异常。
  */
  public String lookup(String key) throws HgException {
    if (!loaded) {
      load();
    }
    // index stays -1 unless a key matches; start and end bound the remaining candidates and both
    // ends are included.
    int index = -1;
    int start = 0;
    int end = table.size() - 1;
    Object value = "";

    // An empty table gives end = -1, so the search is skipped and the empty string is returned.
    if (end >= start) {
      do {
        // With three or more candidates the midpoint lies strictly inside the range, and mid
        // becomes the new bound, which relies on rows being sorted ascending by key. Example: for
        // keys a,c,e,g and key e, start is 0, end is 3 and mid 1 holds c, which is smaller, so
        // start becomes 1; then mid 2 holds e and index is 2.
        if (end - start > 1) {
          int mid = (end + start) / 2;
          Object x = table.getCellValue(mid, 0);

          int r = ValueOps.compareValues(x, key, ValueOps.typeOf(x));
          if (r == 0) {
            index = mid;
          } else if (r > 0) {
            end = mid;
            continue;
          } else {
            start = mid;
            continue;
          }
        } else if (end - start == 1) {
          Object x = table.getCellValue(start, 0);
          int r = ValueOps.compareValues(x, key, ValueOps.typeOf(x));
          if (r == 0) {
            index = start;
            break;
          }
          x = table.getCellValue(end, 0);
          r = ValueOps.compareValues(x, key, ValueOps.typeOf(x));
          if (r == 0) {
            index = end;
            break;
          }
        } else if (end - start == 0) {
          Object x = table.getCellValue(end, 0);
          int r = ValueOps.compareValues(x, key, ValueOps.typeOf(x));
          if (r == 0) {
            index = end;
            break;
          }
        }
        // Reached after a match at mid, or when the last one or two candidates don't match; the
        // loop only repeats through continue.
        break;
      } while (true);
      
      if (index >= 0) {
        value = table.getCellValue(index, 1);
      }
    }
    return value.toString();
  }

  /**
  * 加载注释数据。
  *
  * 该方法从数据源中查询注释数据，并将其存储在 RowSet 中。
  * 同时，采用简单的选择排序算法对数据进行排序，便于后续的二分查找。
  *
  * @throws HgException 如果在加载数据过程中发生异常。
  */
  public void load() throws HgException {
    RowSet rs;
    table = null;
    // typeCode is placed between single quotes as the F_TYPE filter.
    String where = new StringBuffer("F_TYPE='").append(typeCode).append("'").toString();

    rs = source.query(null, "COMMENT", "", where);
    ArrayList flds = new ArrayList();
    flds.add(new Field("KEY", rs.fieldAt(0).type));
    flds.add(new Field("VALUE", rs.fieldAt(1).type));
    table = new RowSet(flds);

    // Each result row contributes its column 0 as KEY and its column 2 as VALUE.
    for (int i = 0; i < rs.size(); i++) {
      Row row = table.add();
      row.set("KEY", rs.getCellValue(i, 0));
      row.set("VALUE", rs.getCellValue(i, 2));
    }
    // Selection sort by KEY, ascending, compared by the key column's type: for each position i the
    // smallest later row is tracked in sr and swapped into place, which the binary search in
    // lookup requires.
    if (table.size() > 1) {
      for (int i = 0; i < table.size(); i++) {
        int index = -1;
        Row sr = table.get(i);
        for (int j = i + 1; j < table.size(); j++) {
          Row xr = table.get(j);
          if (ValueOps.compareValues(sr.get(0), xr.get(0), rs.fieldAt(0).type) > 0) {
            index = j;
            sr = xr;
          }
        }
        if (index > -1) {
          Row r = table.get(i);
          table.set(i, table.get(index));
          table.set(index, r);
        }
      }
    }
    // Set only after sorting, so if the query throws, the next lookup tries to load again.
    loaded = true;
  }

  /**
  * 重置查询对象。
  *
  * 清除已加载的注释数据，并将加载标记设置为 false。
  */
  public void reset() {
    table = null;
    loaded = false;
  }
}
