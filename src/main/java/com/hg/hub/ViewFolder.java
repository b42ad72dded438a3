/*
 * Lists the views of one schema from sys.v_view and lets the user edit, drop and create them.
 * queryRows and getChildren both read the view names, for the table and for the tree, filtered by
 * the schema. setFieldValue turns a cell edit into a comment or alter statement, and the SQL
 * action fetches the create text of the selected views. The column list and column comments come
 * from the metadata of sys.v_view itself.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.MessageDialog;
import com.hg.swing.ObjectAction;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewFolder extends BasePanel {
  public SchemaNode schema;
  /**
   * Created on the first addNew and reused afterwards.
   */
  private CreateViewForm form;
  public ViewFolder(SchemaNode s, DbSession conn) {
    userName = "视图";
    schema = s;
    this.connection = conn;
  }
  public RowSet queryRows() throws HgException {
    StringBuffer sb = new StringBuffer("select view_name, sql_str, delay, comment from sys.v_view");
    // The where clause from buildWhereClause is placed before order by, so any filter must come back as
    // a complete clause or as empty text.
    sb.append(buildWhereClause()).append(" order by view_name");
    return connection.query(sb.toString());
  }
  /**
   * Filters by the schema's userName, unlike getChildren, which writes the schema node itself into
   * its where clause.
   */
  protected String getWhereCondition() {
    StringBuffer sb = new StringBuffer();
    sb.append("schema_name='").append(schema.userName).append("'");
    return sb.toString();
  }
  /**
   * Drops the view named in the row's VIEW_NAME column.
   */
  public void revokeRole(Row r) throws HgException {
    // This builds on schema itself rather than schema.userName, so the text of the qualified name
    // depends on SchemaNode.toString.
    connection.execute("drop view " + schema + "." + r.getString("VIEW_NAME"));
  }
  public void setFieldValue(Row r, Field f, Object newValue) throws HgException {
    // A comment edit only runs comment on view and returns, leaving the row itself unchanged.
    if(f.name.equals("COMMENT")) {
      connection.execute("comment on view " + schema.userName + "." + r.get("VIEW_NAME") + " is " + ExprUtil.quote(newValue.toString()));
      return;
    }
    // The row takes the new value before the statement runs, so it keeps that value even when
    // execute throws.
    r.set(f.name, newValue);
    StringBuffer sb = new StringBuffer("alter view ");
    sb.append(schema).append(".").append(r.get("VIEW_NAME")).append(" set ");
    if(f.name.equals("DELAY")) {
      // For example, delay 5 on view V1 gives alter view S.V1 set  delay 5 when the schema prints
      // as S.
      sb.append(" delay ").append(newValue);
    }
    connection.execute(sb.toString());
  }
  public ArrayList getChildren() throws HgException {
    RowSet rs = connection.query("select view_name, sql_str from sys.v_view where schema_name='"
            +schema+"' order by view_name");
    ArrayList l = new ArrayList();
    for(int i = 0; i < rs.size(); i++) {
      Row r = rs.get(i);
      String s = r.getString("VIEW_NAME");
      l.add(new BrowserTreeNode(new ViewPage(schema, s, connection)));
    }
    return l;
  }
  private void ensureHelper() {
    if(form == null) {
      form = new CreateViewForm(schema, connection);
    }
  }
  /**
   * Here addNew opens the create-view dialog instead of reloading the table.
   */
  protected void addNew() {
    ensureHelper();
    form.showDialog();
  }
  public ArrayList getColumns() throws HgException {
    // Reads the column metadata of sys.v_view itself, minus SCHEMA_NAME, since every listed row
    // already belongs to one schema.
    StringBuffer sb =
      new StringBuffer("select column_name, data_type from sys.v_view_column where schema_name='SYS' and view_name = 'V_VIEW' and column_name <> 'SCHEMA_NAME'");
    RowSet rs = connection.query(sb.toString());
    ArrayList alist = new ArrayList();
    for(int i = 0; i < rs.size(); i++) {
      Row r = rs.get(i);
      alist.add(new Field(r.getString("COLUMN_NAME"), r.getInt("DATA_TYPE")));
    }
    return alist;
  }
  public HashMap getColumnComments() {
    try {
      RowSet crs = connection.query(
              "select column_name, column_comment from sys.v_dic_column where " +
              "schema_name='SYS' and table_name='V_VIEW'");
      HashMap cmap = new HashMap();
      for(int i = 0; i < crs.size(); i++)  {
        Row r = crs.get(i);
        cmap.put(r.getString("COLUMN_NAME"), r.getString("COLUMN_COMMENT"));
      }
      return cmap;
    } catch (HgException ex) {
      // Returns null rather than an empty map when the query fails.
      return null;
    }
  }
  protected String getTableName() {
    return "sys.v_view";
  }
  public ArrayList createActions() {
    ArrayList list = new ArrayList();
    list.add(new ObjectAction("SQL",
      Resource.getIcon("sql"), this) {
      public void actionPerformed(ActionEvent e) {
        int rows[] = dataTable.getSelectedRows();
        RowSet rs = ((RowSetTableModel)dataTable.getModel()).rowSet;
        StringBuffer sql = new StringBuffer();
        try {
          // one create_sql query per selected view, joined into a single statement
          for(int i = 0; i < rows.length; i++) {
            if(i > 0) {
              sql.append(" union all ");
            }
            // For example, views V1 and V2 in schema S give select create_sql('S.V1', 'view')
            // union all select create_sql('S.V2', 'view').
            sql.append("select ").append("create_sql(").append("'").append(schema.userName).append(".");
            sql.append(rs.get(rows[i]).get("VIEW_NAME")).append("', 'view')");
          }
          rs = connection.query(sql.toString());
          // The buffer is reused to collect the first column of every result row, one per line.
          sql.setLength(0);
          for(int i = 0; i < rs.size(); i++) {
            sql.append(rs.getCellValue(i, 0)).append("\n");
          }
          MessageDialog.showMessage2(sql.toString());
        } catch (HgException ex) {
          ErrorHandler.showError(ex);
        }
      }
    }
    );
    return list;
  }
  /**
   * Columns 0 and 1 are view_name and sql_str in the select order of queryRows, which leaves delay
   * and comment as the columns setFieldValue handles.
   */
  protected void onPanelBuilt() {
    // the first two columns are read-only
    ((RowSetTableModel)dataTable.getModel()).noEditColumns = new int[] {0, 1};
  }
}
