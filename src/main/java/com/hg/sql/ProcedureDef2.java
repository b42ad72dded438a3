/*
 * Carries a procedure definition and converts it to and from a map of strings keyed F_DS_NAME,
 * F_NAME, F_RES_TYPE, F_SOURCE and F_TYPE. fromRowSet builds one definition per row from that
 * row's map. toRowSet turns a list of definitions into a RowSet with those five columns, one row
 * per definition, built by toMap.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class ProcedureDef2 {
  public String dataSourceName = "";
  public String name = "";
  /**
   * Holds a java.sql.Types code, stored in maps as its decimal string.
   */
  public int resultType = Types.BIGINT;
  public String source = "";
  public String type = "SQL";

  public ProcedureDef2() {
  }

  public ProcedureDef2(HashMap map) {
    this.dataSourceName = (String) map.get("F_DS_NAME");
    this.name = (String) map.get("F_NAME");
    // F_RES_TYPE must be a decimal string; a missing or non-numeric value throws
    // NumberFormatException.
    this.resultType = Integer.parseInt((String) map.get("F_RES_TYPE"));
    this.source = (String) map.get("F_SOURCE");
    this.type = (String) map.get("F_TYPE");
  }

  public HashMap toMap() {
    HashMap propertyValues = new HashMap();
    propertyValues.put("F_DS_NAME", this.dataSourceName);
    propertyValues.put("F_NAME", this.name);
    propertyValues.put("F_RES_TYPE", String.valueOf(this.resultType));
    propertyValues.put("F_SOURCE", this.source);
    propertyValues.put("F_TYPE", this.type);
    return (propertyValues);
  }

  public static ArrayList fromRowSet(RowSet objects) throws HgException {
    ArrayList table = new ArrayList();
    for (int i = 0; i < objects.size(); i++) {
      Row object = objects.get(i);
      // The constructor casts every map entry to String, so each row's values must be strings.
      ProcedureDef2 item = new ProcedureDef2(object.toMap());
      table.add(item);
    }
    return table;
  }

  public static RowSet toRowSet(ArrayList procedures) throws HgException {
    ArrayList columns = new ArrayList();
    columns.add(new Field("F_DS_NAME",Types.VARCHAR));
    columns.add(new Field("F_NAME",Types.VARCHAR));
    columns.add(new Field("F_RES_TYPE",Types.INTEGER));
    columns.add(new Field("F_SOURCE",Types.VARCHAR));
    columns.add(new Field("F_TYPE",Types.VARCHAR));
    RowSet objects = new RowSet(columns);
    for (int r = 0; r < procedures.size(); r++) {
      ProcedureDef2 procedure = (ProcedureDef2) procedures.get(r);
      objects.add(new Row(procedure.toMap()));
    }
    return (objects);
  }
}
