/*
 * Builds a create database statement from a small form holding a name, URL, charset and restore
 * flag. addFields registers the fields under keys that buildSql reads back through getFieldValue,
 * so a key renamed in one place must be renamed in the other.
 */
package com.hg.hub;

import com.hg.swing.CharsetComboBox;
import com.hg.swing.DbSession;
import com.hg.swing.FileChooserField;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

import javax.swing.JCheckBox;

public class DatabaseDialog extends EditDialog {
  public DatabaseDialog(DbSession conn, String schema_name) {
    this.connection = conn;
    objectName = "数据库";
    buildUi();
  }
  public void setupWindow() {
    setSize(380, 190);
  }
  public void addFields() {
    items.add(new FormField("name", "名称",
      new SearchTextField()));
    items.add(new FormField("url", "URL",
      new FileChooserField()));
    items.add(new FormField("charset", "字符集",
      new CharsetComboBox()));
    items.add(new FormField("restore", "恢复",
      new JCheckBox("", false)));
  }
  /**
   * The URL and charset clauses appear only when filled in, and restore appears only when the
   * checkbox value is the text true.
   */
  protected String buildSql() {
    StringBuffer sb = new StringBuffer("create database ");
    sb.append(getFieldValue("name")).append(" ");
    if(getFieldValue("url").length() > 0)
      sb.append(" url ").append(quote("url"));
    if(getFieldValue("charset").length() > 0)
      sb.append(" charset ").append(quote("charset"));
    if(getFieldValue("restore").equals("true"))
      sb.append(" restore");
    return sb.toString();
  }
  protected String getTargetName() {
    return "";
  }
}
