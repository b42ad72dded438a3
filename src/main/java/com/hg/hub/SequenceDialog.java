/*
 * Collects a sequence name and optional settings and turns them into one create sequence statement
 * inside the given schema. The schema node is written through its toString, and getTargetName
 * reports the entered name.
 */
package com.hg.hub;

import com.hg.swing.DbSession;
import com.hg.swing.FormField;
import com.hg.swing.SearchTextField;

public class SequenceDialog extends EditDialog {
  protected SchemaNode schema;
  public SequenceDialog(SchemaNode node, DbSession conn) {
    super(conn);
    schema = node;
    objectName = "序列";
  }
  public void setupWindow() {
    setSize(380, 260);
  }
  public void addFields() {
    items.add(new FormField("name", "名称",
      new SearchTextField()));
    items.add(new FormField("start", "开始值",
      new SearchTextField()));
    items.add(new FormField("step", "步长",
      new SearchTextField()));
    items.add(new FormField("cache", "缓存数",
      new SearchTextField()));
    items.add(new FormField("prefix", "前缀",
      new SearchTextField()));
    items.add(new FormField("postfix", "后缀",
      new SearchTextField()));
  }
  public String buildSql() {
    StringBuffer sb = new StringBuffer("create sequence ");
    sb.append(schema).append(".");
    sb.append(getFieldValue("name"));
    // every field after the name becomes an option keyword when filled in
    for(int i = 1; i < items.size(); i++) {
      FormField f = (FormField)items.get(i);
      // Each filled option is written as its field key followed by its value, in addFields order;
      // for example, start 1 and step 2 give create sequence S.seq1 start 1 step 2 when the schema
      // prints as S.
      if(getFieldValue(f.name).length() > 0) {
        sb.append(" ").append(f.name).
          append(" ").append(getFieldValue(f.name));
      }
    }
    return sb.toString();
  }
  protected String getTargetName() {
    return getFieldValue("name");
  }
}
