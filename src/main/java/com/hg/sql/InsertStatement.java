/*
 * Parses INSERT text into a target table, an optional column list, and either a VALUES list or a
 * SELECT, then produces the values to insert. prepare must run first, because it sets schemaName,
 * tableName, columns, kind and one of valuesClause or selectStatement. getValueMap evaluates the
 * VALUES expressions into a map. The map is keyed by column name, or by position as F0, F1, ...
 * when no column list was given. execute2 runs the SELECT and, when a column list exists, copies
 * each result row into a row shaped like the target table.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class InsertStatement extends SqlStatement {
  public static final int MODE_VALUES = 1;
  public static final int MODE_SELECT = 2;
  private String schemaName = "";
  private String tableName;
  private SelectList valuesClause;
  private ArrayList columns;
  private SelectStatement selectStatement;

  public InsertStatement(ParseContext pc, String sql) {
    super(pc, sql);
  }

  public void prepare() throws HgException {
    String sql = this.sql.trim();
    // The check is case-sensitive and needs uppercase INSERT plus a space; other text leaves every
    // field unset but still marks the statement prepared.
    if (sql.startsWith("INSERT ")) {
      sql = sql.substring(7).trim();
      if (sql.startsWith("INTO ")) {
        sql = sql.substring(5).trim();
      }
      // The table token runs up to the first space, so INSERT INTO s.t (a,b) VALUES (1,2) yields
      // s.t and leaves "(a,b) VALUES (1,2)" to parse next.
      if (sql.indexOf(" ") > 0) {
        String table = sql.substring(0, sql.indexOf(" ")).trim();
        this.schemaName = ExprUtil.ownerPart(table);
        this.tableName = ExprUtil.namePart(table);
        sql = sql.substring(sql.indexOf(" ")).trim();
      } else {
        throw new HgException(ResourceUtil.getString("delete.4"));
      }
      if (sql.startsWith("(")) {
        if (sql.indexOf(")") > 0) {
          // Names are split on every comma, with no regard to nesting or quotes; each becomes a
          // VARCHAR Field, so "(a, b)" gives fields a and b.
          String cols = sql.substring(0, sql.indexOf(")") + 1);
          String[] flds = cols.substring(1, cols.length() - 1).split(",");
          this.columns = new ArrayList();
          for (int i = 0; i < flds.length; i++) {
            this.columns.add(new Field(flds[i].trim(), Types.VARCHAR));
          }
          sql = sql.substring(sql.indexOf(")") + 1).trim();
        } else {
          throw new HgException(ResourceUtil.getString("delete.1"));
        }
      }
      // SELECT mode is chosen only when the rest does not start with VALUES but contains SELECT
      // anywhere; all other text is treated as a VALUES list.
      if (!sql.startsWith("VALUES") && sql.indexOf("SELECT") >= 0) {
        this.kind = MODE_SELECT;
        this.selectStatement = new SelectStatement(this.scope, sql);
      } else {
        this.kind = MODE_VALUES;
        if (sql.startsWith("VALUES")) {
          sql = sql.substring(6);
        }
        if (sql.length() > 0) {
          // Drops the first character as the opening parenthesis and then the last character as
          // the closing one, so " (1, 2)" becomes "1, 2"; the check only requires some ")" to be
          // present.
          sql = sql.trim().substring(1); // Skip (
          if (sql.indexOf(")") > 0) {
            sql = sql.substring(0, sql.length() - 1);
          } else {
            throw new HgException(ResourceUtil.getString("delete.3"));
          }
          this.valuesClause = new SelectList(this.scope, sql);
          this.valuesClause.prepare();
        } else {
          throw new HgException(ResourceUtil.getString("delete.2"));
        }
      }
    }
    this.prepared = true;
  }

  public String getSchemaName() {
    return this.schemaName;
  }

  public String getTableName() {
    return this.tableName;
  }

  public HashMap getValueMap(Session bk) throws HgException {
    HashMap propertyValues = new HashMap();
    // Without a column list, values are keyed by position, so VALUES (5, 'x') gives F0 and F1
    // holding the evaluated expressions.
    if (this.columns == null) {
      int i = 0;
      for (i = 0; i < this.valuesClause.columns.size(); i++) {
        SelectItem item = (SelectItem) this.valuesClause.columns.get(i);
        item.expr.execute(bk);
        propertyValues.put("F" + i, item.expr.value);
      }
    } else {
      for (int i = 0; i < this.columns.size(); i++) {
        Field col = (Field) this.columns.get(i);
        // Columns beyond the number of values get no entry, and values beyond the number of
        // columns are ignored.
        if (i < this.valuesClause.columns.size()) {
          SelectItem item = (SelectItem) this.valuesClause.columns.get(i);
          item.expr.execute(bk);
          propertyValues.put(col.name, item.expr.value);
        }
      }
    }
    return propertyValues;
  }

  public RowSet execute2(Session bk) throws HgException {
    RowSet argValues;
    this.selectStatement.execute(bk);
    argValues = (RowSet) this.selectStatement.value;
    // Clears the select's value after taking the RowSet, so the statement keeps no reference to it
    // afterwards.
    this.selectStatement.value = null;
    if (this.columns != null) {
      Table t = bk.getSchema(this.getSchemaName()).getTable(this.getTableName());
      RowSet rows = new RowSet(t.columns);
      // Map select values to the listed target columns and add to created
      // RowSet
      for (int i = 0; i < argValues.size(); i++) {
        Row r = argValues.get(i);
        Row newRow = rows.add();
        // Target column c takes the value at position c of the select row, so the select list must
        // follow the same order as the column list.
        for (int c = 0; c < this.columns.size(); c++) {
          Field col = (Field) this.columns.get(c);
          newRow.set(col.name, r.get(c));
        }
      }
      return rows;
    } else {
      // Without a column list the select rows are returned as produced, not remapped to the
      // table's columns.
      return argValues;
    }
  }

  public void setColumns(ArrayList columns) {
    this.columns = columns;
  }

  public ArrayList getColumns() {
    return this.columns;
  }
}
