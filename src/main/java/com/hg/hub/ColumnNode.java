/*
 * Shows one column as a selectable, initially collapsed tree node labelled with its name and, in
 * parentheses, the type text from DbTypes; its detail panel is empty.
 */
package com.hg.hub;

import com.hg.data.DbTypes;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.awt.Component;

import javax.swing.JPanel;

public class ColumnNode extends BasePanel {
  public String label;
  public int type;
  public ColumnNode(String n, int type, DbSession c) {
    userName = n;
    connection = c;
    selectable = true;
    this.type = type;
    expanded = false;
  }
  public String toString() {
    return userName + " (" + DbTypes.getTypeStr(type) + ")";
  }

  public Component createPanel() throws HgException {
    return new JPanel();
  }
}
