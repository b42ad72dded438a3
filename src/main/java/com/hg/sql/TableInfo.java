package com.hg.sql;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Describes a table by name, type and schema, with an item list and a map that both start empty.
 */
public class TableInfo
{
  public String name;
  public String type;
  public String schema;
  public ArrayList items = new ArrayList();
  public HashMap map = new HashMap();

  public TableInfo(String name, String type, String schema)
  {
    this.name = name;
    this.type = type;
    this.schema = schema;
  }
}
