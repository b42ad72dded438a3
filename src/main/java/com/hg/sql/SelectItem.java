/*
 * Pairs a select-list expression with its alias; getName returns the alias, or the expression's
 * SQL text when the alias is empty.
 */
package com.hg.sql;

import com.hg.util.HgException;

public class SelectItem {
  public SqlExpression expr;
  public String alias;

  public SelectItem() {
  }

  public SelectItem(ParseContext parentStatement, String expression, String alias) throws HgException {
    this.expr = new SqlExpression(parentStatement, expression);
    this.alias = alias;
  }

  public String getName() {
    String name = this.alias;
    if (name.length() == 0) {
      name = this.expr.sql;
    }
    return name;
  }
}
