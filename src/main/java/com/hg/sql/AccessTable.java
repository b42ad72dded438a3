/*
 * Holds ordered SqlExpression rules over one table, resolving their types against its columns at
 * construction, and answers queries through RangeBuilders cached per type key; matchesRules checks
 * the rules against a column list's leading entries.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.ArrayList;
import java.util.HashMap;

public class AccessTable {
  public String objectName;
  public ArrayList rules = new ArrayList();
  public HashMap loaders = new HashMap();
  public Table table;
  public String schemaName;
  public String tableName;
  
  public AccessTable(String indexName, Table tab, ArrayList expressions) {
    objectName = indexName;
    table = tab;
    schemaName = tab.getSchemaName();
    tableName = tab.name;
    rules = expressions;
    Row row = new Row(table.columns);
    // An expression whose type fails to resolve is skipped and the remaining ones still resolve.
    for (int i = 0; i < rules.size(); i++) {
      try {
        SqlExpression exp = (SqlExpression)rules.get(i);
        exp.resolveType(row);
      } catch (com.hg.util.HgException ex) {}
    }
  }
  
  public AccessTable()
  {
  }
  
  public boolean matchesRules(ArrayList columns)
  {
    // A prefix match: rules [a,b] match columns [a,b,c] but not [a].
    if (rules.size() > columns.size()) {
      return false;
    }
    for (int i = 0; i < rules.size(); i++) {
      SqlExpression exp = (SqlExpression)rules.get(i);
      if (!exp.equals(((BindParam)columns.get(i)).column)) {
        return false;
      }
    }
    return true;
  }
  
  public RowSet getRowSet(Session session, String type, ArrayList valueInfos, String dataString, Condition filter, ArrayList columns)
    throws com.hg.util.HgException
  {
    // One RangeBuilder per type is created on first use and reused afterwards.
    RangeBuilder loader = (RangeBuilder)loaders.get(type);
    if (loader == null) {
      loader = new RangeBuilder(this);
      loaders.put(type, loader);
    }
    return loader.select(session, columns, valueInfos, dataString, filter);
  }
}
