/*
 * Pairs a RowRule built from the expression text with its sort direction.
 */
package com.hg.sql;

public class SortKey
{
	public static final String ASC = "asc";
	public static final String DESC = "desc";
	
	public RowRule expression;
	public boolean ascending = true;
	
	public SortKey(ParseContext parent,String expr,boolean ascending)
	{
		expression = new RowRule(parent,expr);
		this.ascending = ascending;
	}
}
