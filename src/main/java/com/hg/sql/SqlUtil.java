/*
 * Static pass-throughs to ExprUtil with no state or logic of their own; each method returns the
 * ExprUtil result unchanged, so behaviour changes belong in ExprUtil.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * SQL文本辅助方法，委托给 {@link ExprUtil}。
 */
public class SqlUtil
{
	public static String quote(String s)
	{
		return ExprUtil.quote(s);
	}

	public static String[] split(String s, char sep)
	{
		return ExprUtil.split(s, sep);
	}

	/**
	 * "名 值 名 值..."形式的选项拆分为词。
	 */
	public static String[] splitOptions(String s)
	{
		return ExprUtil.splitTokens(s);
	}

	/**
	 * 逗号分隔的字段定义列表。
	 */
	public static ArrayList parseColumns(String s) throws HgException
	{
		return ExprUtil.parseList(s);
	}

	public static CaseField parseColumn(String s) throws HgException
	{
		return ExprUtil.parseParameter(s);
	}

	public static ArrayList getIndexes(ArrayList columnDefs)
	{
		return ExprUtil.getIndexes(columnDefs);
	}
}
