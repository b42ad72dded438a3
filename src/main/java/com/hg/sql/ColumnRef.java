package com.hg.sql;

/**
 * 映射表的列：列名、类型和在源表上的表达式。
 */
public class ColumnRef {
	public String name;
	public int type = 12;
	public String expression;
}
