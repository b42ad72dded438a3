/*
 * Holds a sequence definition and converts it to and from a map of strings keyed F_DS_NAME,
 * F_NAME, F_VAL, F_START, F_STEP, F_CACHE, F_PREFIX and F_POSTFIX. fromRowSet builds one
 * definition per row from that row's map. toRowSet lists definitions as rows of a RowSet with
 * those eight columns, the numbers declared INTEGER and the texts VARCHAR.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class SequenceDef2 {
  public String dataSourceName = "";
  public String name = "";
  /**
   * The current value is kept apart from start; both default to 0, while step defaults to 1.
   */
  public int value = 0;
  public int start = 0;
  public int step = 1;
  /**
   * Defaults to 100 only for the no-argument constructor; the map constructor always reads
   * F_CACHE.
   */
  public int cacheSize = 100;
  // Prefix and suffix for the generated values
  public String prefix = "";
  public String postfix = "";

  public SequenceDef2() {
  }

  /**
   * Numeric fields are parsed from strings; a missing or non-numeric F_VAL, F_START, F_STEP or
   * F_CACHE throws NumberFormatException. Prefix and postfix become empty when absent.
   */
  public SequenceDef2(HashMap map) {
    this.dataSourceName = (String) map.get("F_DS_NAME");
    this.name = (String) map.get("F_NAME");
    this.value = Integer.parseInt((String) map.get("F_VAL"));
    this.start = Integer.parseInt((String) map.get("F_START"));
    this.step = Integer.parseInt((String) map.get("F_STEP"));
    this.cacheSize = Integer.parseInt((String) map.get("F_CACHE"));
    this.prefix = map.get("F_PREFIX") != null ? (String) map.get("F_PREFIX") : "";
    this.postfix = map.get("F_POSTFIX") != null ? (String) map.get("F_POSTFIX") : "";
  }

  public HashMap toMap() {
    HashMap propertyValues = new HashMap();
    propertyValues.put("F_DS_NAME", this.dataSourceName);
    propertyValues.put("F_NAME", this.name);
    propertyValues.put("F_START", String.valueOf(this.start));
    propertyValues.put("F_STEP", String.valueOf(this.step));
    // Numbers are written as decimal strings, the form the map constructor parses, so toMap
    // followed by that constructor gives back the same numbers.
    propertyValues.put("F_VAL", String.valueOf(this.value));
    propertyValues.put("F_CACHE", String.valueOf(this.cacheSize));
    propertyValues.put("F_PREFIX", this.prefix);
    propertyValues.put("F_POSTFIX", this.postfix);
    return (propertyValues);
  }

  public static ArrayList fromRowSet(RowSet objects) throws HgException {
    ArrayList table = new ArrayList();
    for (int i = 0; i < objects.size(); i++) {
      Row object = objects.get(i);
      // Each row's map must hold F_VAL, F_START, F_STEP and F_CACHE as numeric strings, or the
      // constructor throws NumberFormatException.
      SequenceDef2 item = new SequenceDef2(object.toMap());
      table.add(item);
    }
    return table;
  }

  public static RowSet toRowSet(ArrayList sequences) throws HgException {
    ArrayList columns = new ArrayList();
    columns.add(new Field("F_DS_NAME",Types.VARCHAR));
    columns.add(new Field("F_NAME",Types.VARCHAR));
    columns.add(new Field("F_VAL",Types.INTEGER));
    columns.add(new Field("F_START",Types.INTEGER));
    columns.add(new Field("F_STEP",Types.INTEGER));
    columns.add(new Field("F_CACHE",Types.INTEGER));
    columns.add(new Field("F_PREFIX",Types.VARCHAR));
    columns.add(new Field("F_POSTFIX",Types.VARCHAR));
    RowSet objects = new RowSet(columns);
    for (int r = 0; r < sequences.size(); r++) {
      SequenceDef2 def = (SequenceDef2) sequences.get(r);
      objects.add(new Row(def.toMap()));
    }
    return (objects);
  }
}
