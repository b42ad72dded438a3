/*
 * Edits one table row through a form with one text field per column and runs the resulting SQL on
 * submit. In insert mode buildSql lists every field value in order. In update mode it sets only
 * filled fields plus raw ones, then appends whereClause, which callers must set beforehand. submit
 * closes the dialog on success and shows the error otherwise.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.sql.ExprUtil;
import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

import java.util.ArrayList;

public class RecordDialog extends EditDialog {
  private ArrayList fields;
  private String tableName;
  private String schemaName;
  private boolean isUpdate;
  public String whereClause;

  public RecordDialog(String schemaName, String tableName, ArrayList fields, DbSession conn,
                      boolean isUpdate) {
    connection = conn;
    objectName = "记录";
    target = "";
    this.fields = fields;
    this.schemaName = schemaName;
    this.tableName = tableName;
    modal = true;
    this.isUpdate = isUpdate;
    // Update mode starts the form read-only.
    if (isUpdate) readOnly = true;
    buildUi();
  }

  public RecordDialog(String schemaName, String tableName, ArrayList fields, DbSession conn) {
    this(schemaName, tableName, fields, conn, false);
  }

  protected String buildSql() {
    if(!isUpdate) {
      StringBuffer sb = new StringBuffer("insert into ");
      // No column list is written, so the values must follow the table's column order, which here
      // is the order of fields.
      sb.append(getTargetName2()).append(" values (");
      for(int i = 0; i < fields.size(); i++) {
        Field f = (Field)fields.get(i);
        String value = getFieldValue(f.name);
        if(i > 0) sb.append(", ");
        sb.append(ExprUtil.quote(value));
      }
      sb.append(")");
      return sb.toString();
    } else {
      StringBuffer sb = new StringBuffer("update ");
      sb.append(getTargetName2()).append(" set ");
      boolean appended = false;
      for(int i = 0; i < fields.size(); i++) {
        Field f = (Field)fields.get(i);
        String value = getFieldValue(f.name);
        if(isRawField(f.name)) {
          // raw fields are written unquoted, even when empty
          if(appended) {
            sb.append(", ");
          }
          sb.append(f.name);
          // An empty raw value becomes an empty string literal so that the assignment stays valid.
          if(value.length() == 0) value = "''";
          sb.append(" = ").append(value);
          appended = true;
        } else if(value.length() > 0) {
          if(appended) {
            sb.append(", ");
          }
          sb.append(f.name).append(" = ").append(ExprUtil.quote(value));
          appended = true;
        }
      }
      // whereClause follows the last assignment directly, so it must bring its own leading space
      // and where keyword.
      sb.append(whereClause);
      return sb.toString();
    }
  }

  private String getTargetName2() {
    return (schemaName.length() > 0? schemaName + ".": "")
    + tableName;
  }

  protected void submit() {
    try {
      if(!isUpdate) {
        connection.execute(buildSql());
        setStatus(objectName + getTargetName() +"创建成功");
      } else {
        connection.execute(buildSql());
        setStatus("修改完成");
      }
      this.setVisible(false);
    } catch(Exception ex) {
      showError(ex);
    }
  }
  public void addFields() {
    for(int i = 0; i < fields.size(); i++) {
      Field f = (Field)fields.get(i);
      items.add(new FormField(f.name, f.name,
        new SearchTextField()));
    }
  }
  protected void setupWindow() {
    // This uses integer division by columnCount: 10 fields in 2 columns give 10 / 2 * 22 + 80 =
    // 190 pixels, and heights over 600 are capped.
    int h = fields.size() / columnCount * 22 + 80;
    setSize(300, h > 600? 600 : h);
  }
  public void openForCopy(Row row) {
    if(row != null) {
      // Each form field is filled from the row column of the same name, with missing columns
      // giving empty text, before the parent's copy handling runs.
      for(int i = 0; i < items.size(); i++) {
        FormField f = (FormField)items.get(i);
        f.setValue2(row.getString(f.name, ""));
      }
    }
    super.openForCopy(row);
  }
  
  public void showBatchEditor() {
    setTitle("批量修改");
    setVisible(true);
  }
}
