package com.hg.sql;

/**
 * 通用表达式：常量、列或变量名、函数调用（FuncExpr）、子查询及其算术运算（+ - * / ||）。
 * 解析与求值由 {@link RowRule} 完成；kind为RowRule.NAME_KIND(4)时是单纯的列引用，为RowRule.SUBQUERY_KIND(7)时
 * 由left（子查询）求值。
 */
public class SqlExpression extends RowRule {

  public SqlExpression(ParseContext scope, String expr) {
    // Adds nothing to RowRule. The class only gives general expressions their own type.
    super(scope, expr);
  }
}
