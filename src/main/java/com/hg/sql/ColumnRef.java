/*
 * Plain holder for one mapped column, whose type defaults to VARCHAR.
 */
package com.hg.sql;

import java.sql.Types;

/**
 * 映射表的列：列名、类型和在源表上的表达式。
 */
public class ColumnRef {
	public String name;
	public int type = Types.VARCHAR;
	public String expression;
}
