/*
 * Holds one labelled column value with its table alias; text and kind are the owner and name parts
 * that ExprUtil splits from the value string.
 */
package com.hg.sql;

public class ColumnValue
{
  public String label;
  public String tableName; // 表别名
  public Object value; // 表达式的值
  public String text;
  public String kind;

  public ColumnValue(String label, String tableName, String value)
  {
    this.label = label;
    this.tableName = tableName;
    this.value = value;

    text = ExprUtil.ownerPart(value);
    kind = ExprUtil.namePart(value);
  }
}
