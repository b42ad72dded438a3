/*
 * Splits a select list into items and parses each into a SelectItem with an expression and an
 * alias. prepare tracks quotes and parenthesis depth so that only top-level commas separate items,
 * and passes each piece to parseColumn. parseColumn finds the alias break the same way, prepares
 * the expression, and raises columnRef for aggregates. initChildren prepares on demand and then
 * fills the caller's list.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

public class SelectList extends Statement2
{
	/**
	 * Holds SelectItem objects in list order. prepare adds to it without clearing it, and
	 * initChildren only calls prepare while prepared is false.
	 */
	public ArrayList columns = new ArrayList();

	/**
	 * Set true by any item whose expression kind is not 7 and whose usesAggregate returns true;
	 * nothing resets it.
	 */
	private boolean columnRef = false;

	public boolean hasColumnRef()
	{
		return columnRef;
	}

	public SelectList(ParseContext context, String sql_)
	{
		super(context, sql_);
	}

	public void prepare() throws HgException
	{
		int i;
		String sql_ = sql.trim();
		if (sql_.length() > 0)
		{
			int sta = 0, dep = 0, start = 0;
			for (i = 0; i < sql_.length(); i++)
			{
				char ch = sql_.charAt(i);

				// A quote right after a closing quote goes back to state 1, so a doubled quote as
				// in 'it''s' stays inside one string. Any other character after the close ends the
				// string.
				if (ch != '\'' && sta == 2)
				{
					// sta=0无特殊状态
					// sta=1字符串内
					// sta=2字符串结束
					sta = 0;
				}

				if (ch == '\'')
				{
					if (sta == 0)
						sta = 1;
					else if (sta == 1)
						sta = 2;
					else
						sta = 1;
				}
				else if (sta == 0 && ch == '(')
					dep++; // SQL括号判断计数(括号深度)
				else if (sta == 0 && ch == ')')
					dep--;
				else if ((sta == 0 && dep == 0) && (ch == ','))
				{
					// For "A, F(B,C) X" the comma inside F(...) is at depth 1 and is skipped, so
					// the items are "A" and " F(B,C) X".
					String column = sql_.substring(start, i);
					columns.add(parseColumn(column));
					start = i + 1; // 1表示一个字符的偏移
				}
			}

			// The text after the last top-level comma is the final item. A trailing comma leaves
			// start at the end, so no empty item is added for it.
			if (start < sql_.length())
			{
				String column = sql_.substring(start);
				columns.add(parseColumn(column));
			}
		}
		else
			throw new HgException("选择项不能为空");

		prepared = true;
	}

	/**
	 * 解析选择列表中的一项
	 * <p>
	 * 如：C AS D
	 * 
	 * @param column
	 *            选择列表中的一项
	 * @return 由表达式和别名组成的选择项
	 * @throws HgException
	 */
	public SelectItem parseColumn(String column) throws HgException
	{
		String column2 = column.trim();
		SelectItem element = new SelectItem(); // 实例化一个SelectItem

		if (column2.length() > 0)
		{
			int sta = 0, dep = 0;

			String exprString;

			columnprocess:
			{
				for (int i = 0; i < column2.length(); i++)
				{
					char ch = column2.charAt(i);

					if (ch != '\'' && sta == 2)
					{
						// sta=0无特殊状态
						// sta=1字符串内
						// sta=2字符串结束
						sta = 0;
					}

					if (ch == '\'')
					{
						if (sta == 0)
							sta = 1;
						else if (sta == 1)
							sta = 2;
						else
							sta = 1;
					}

					else if (sta == 0 && ch == '(')
						dep++; // SQL括号判断计数(括号深度)
					else if (sta == 0 && ch == ')')
						dep--;

					else if (sta == 0 && dep == 0 && ch == ' ')
					{
						String prev = column2.substring(0, i).trim(); // prev=前一个语块(用空格分割各语块)
						// A space next to an operator belongs to the expression. For "A + B AS
						// TOTAL" the spaces around + are skipped and the split comes before "AS",
						// giving expression "A + B" and alias "TOTAL".
						if (prev.endsWith("+") || prev.endsWith("-") || prev.endsWith("*") || prev.endsWith("/") || prev.endsWith("|"))
							continue;
						else
						{
							String next = column2.substring(i).trim(); // next=后一个语块
							if (next.startsWith("+") || next.startsWith("-") || next.startsWith("*") || next.startsWith("/") || next.startsWith("|"))
								continue;
							else
							{
								// 如果不是数学运算符号，则将前面的部分保存到exprString
								exprString = column2.substring(0, i).trim();
								element.expr = new SqlExpression(scope, exprString);
								element.expr.prepare();

								// 发现行中有函数(集合)
								if (element.expr.kind != 7 && element.expr.usesAggregate())
									columnRef = true;

								element.alias = column2.substring(i).trim();
								// Only an upper-case "AS " prefix is removed. Otherwise the whole
								// remainder becomes the alias, so "A B" gets alias "B".
								if (element.alias.length() > 3 && element.alias.substring(0,
										3).equals("AS "))
									element.alias = element.alias.substring(3).trim();

								// 子语句处理完毕，退出...
								break columnprocess;
							}
						}
					}
				}
			}

			if (element.expr == null) // 没有别名
			{
				element.expr = new SqlExpression(scope, column2);
				element.expr.prepare();

				// 发现行中有函数(集合)
				if (element.expr.kind != 7 && element.expr.usesAggregate())
					columnRef = true;

				// 只有表达式，没有别名
				element.alias = "";
			}
		}
		else
		{
			// An empty item, such as one from a leading comma, becomes an empty string literal
			// with no alias.
			element.expr = new SqlExpression(scope, "''");
			element.expr.prepare();
			element.alias = "";
		}

		return element;
	}

	public void initChildren(ArrayList array) throws HgException
	{
		if (!prepared)
			prepare();
		for (int i = 0; i < columns.size(); i++)
		{
			SelectItem item = (SelectItem) columns.get(i);
			// Wildcard items (* or T.*) add their raw text once, not their children; other items
			// add their own children.
			String exprSql = item.expr.sql.trim();
			if (exprSql.equals("*") || exprSql.endsWith(".*"))
			{
				if (array.contains(item.expr.sql) == false)
					array.add(item.expr.sql);
			}
			else
				item.expr.initChildren(array);
		}
	}
}
