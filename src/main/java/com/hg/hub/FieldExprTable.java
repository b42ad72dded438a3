/*
 * Extends the sequence column grid with a FIELD_EXP expression column, adding its label, field and
 * SQL fragment ahead of the parent's own. setFields fills the grid from a field list, and
 * getConstraintSql turns the rows into SQL, showing any error and returning empty text.
 */
package com.hg.hub;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.swing.ErrorHandler;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class FieldExprTable extends SequenceColumn {
  public FieldExprTable() throws HgException {
    super();
  }
  public String getConstraintSql() {
    try {
      return toSql();
    } catch (HgException e) {
      ErrorHandler.showError(e);
      return "";
    }
  }
  protected HashMap extraLabels() {
    HashMap hm = new HashMap();
    hm.put("FIELD_EXP", "表达式");
    // Parent labels are added last, so a parent entry under the FIELD_EXP key would replace this
    // one.
    hm.putAll(super.extraLabels());
    return hm;
  }
  protected ArrayList extraFields() {
    ArrayList al = new ArrayList();
    al.add(new Field("FIELD_EXP"));
    al.addAll(super.extraFields());
    return al;
  }
  protected String rowSql(Row r) {
    StringBuffer sb = new StringBuffer();
    if(r.getString("FIELD_EXP", "").length() > 0) {
      sb.append(" FIELD_EXP ").append(
        ExprUtil.quote(r.getString("FIELD_EXP", "")));
    }
    sb.append(super.rowSql(r));
    return sb.toString();
  }

  public void setFields(ArrayList fields) throws HgException {
    RowSet rs = model.rowSet;
    rs.clear();
    for(int i = 0; i < fields.size(); i++) {
      Field f = (Field)fields.get(i);
      Row r = rs.add();
      r.set("NAME", f.name);
      r.set("DATA_TYPE", DbTypes.getTypeStr(f.type));
      // Each new row's expression starts out as the field's own name.
      r.set("FIELD_EXP", f.name);
    }
    table.updateUI();
  }
}
