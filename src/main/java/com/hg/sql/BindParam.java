/*
 * Holds one bound value together with the column expression and position index it belongs to.
 */
package com.hg.sql;

/**
 * 保存绑定变量值的类。
 */

public class BindParam
{
    public SqlExpression column;
    public int index;
    public Object value;

    public BindParam(SqlExpression column, int index, Object value)
    {
        this.column = column;
        this.index = index;
        this.value = value;
    }
}
