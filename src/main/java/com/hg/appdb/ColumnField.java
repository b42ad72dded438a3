/*
 * Field that also carries a column's source expression and a comment. The shorter constructors
 * default the type to 12 and the expression to the column name.
 */
package com.hg.appdb;

import com.hg.data.Field;

/**
 * 属性列
 */
public class ColumnField extends Field {
  public String expression;
  /** 注释 */
  public String comment = "";

  public ColumnField(String name) {
    this(name, 12);
  }
  public ColumnField(String name, int type) {
    this(name, name, type);
  }

  public ColumnField(String name, String expression, int type) {
    super(name, type);
    
    this.expression = expression;
  }
}
