/*
 * Compiles condition text into a tree once, in prepare, and evaluates that tree for each row or
 * group in isTrue. prepare strips outer parentheses and then tries forms in a fixed order: OR,
 * AND, NOT, EXISTS, IS NULL, BETWEEN, IN, LIKE, comparison. Anything left falls back to a plain
 * expression. AND, OR and NOT build child Conditions, and the other forms build SqlExpressions.
 * pass copies the row, group data and dataStyle into a child, and eval sets them on each
 * expression before it runs. fillRules and initChildren walk the same tree to collect index rules
 * and referenced columns.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 逻辑条件（WHERE、HAVING、IF、WHILE等），对当前行求真假。
 * <p>
 * 支持AND、OR、NOT、括号、比较（= &lt;&gt; != &gt; &gt;= &lt; &lt;=）、[NOT] LIKE、[NOT] IN (列表或子查询)、
 * IS [NOT] NULL、[NOT] BETWEEN ... AND ...、EXISTS (子查询)，以及取值为真假的表达式。
 * 空条件恒为真。NULL与空串同样看待（NULL常量的值为空串）。
 * <p>
 * 行条件：置 {@link #row} 后调用 {@link #isTrue(Session)}。分组条件（HAVING）：置data为分组的RowSet、dataStyle为2。
 */
public class Condition extends Statement2
{
	/** 条件所测试的当前行 */
	public Row row;

	private static final int KIND_ALL = 0;
	private static final int KIND_AND = 1;
	private static final int KIND_OR = 2;
	private static final int KIND_NOT = 3;
	// 4至9与BindParam.index的比较代码一致
	private static final int KIND_EQ = 4;
	private static final int KIND_NE = 5;
	private static final int KIND_GT = 6;
	private static final int KIND_GE = 7;
	private static final int KIND_LT = 8;
	private static final int KIND_LE = 9;
	private static final int KIND_LIKE = 10;
	private static final int KIND_IN = 11;
	private static final int KIND_NULL = 12;
	private static final int KIND_BETWEEN = 13;
	private static final int KIND_EXISTS = 14;
	private static final int KIND_EXPR = 15;

	/**
	 * Selects the branch that isTrue takes; KIND_EQ to KIND_LE are handed to BindParam unchanged
	 * by fillRules.
	 */
	private int kind = KIND_ALL;
	/**
	 * Set for NOT BETWEEN, NOT IN, NOT LIKE and IS NOT NULL. It is applied at the end of isTrue,
	 * which AND, OR and NOT never reach because they return early.
	 */
	private boolean negate = false;
	/**
	 * Children for AND and OR; NOT uses only left.
	 */
	private Condition left, right;
	/**
	 * expr1 is the value being tested. expr2 and expr3 hold the second operand, the LIKE pattern,
	 * the IN subquery or the BETWEEN bounds, depending on kind.
	 */
	private SqlExpression expr1, expr2, expr3;
	/**
	 * The prepared IN list values; the list stays empty when IN uses a subquery.
	 */
	private ArrayList items;
	/**
	 * Compiled LIKE regex, kept between rows and rebuilt when the pattern text changes.
	 */
	private Pattern pattern;

	public Condition(ParseContext scope, String text)
	{
		// Null text becomes empty, which prepare treats as true for every row.
		super(scope, text == null ? "" : text);
	}

	public void prepare() throws HgException
	{
		String s = sql.trim();
		// Strips outer parentheses repeatedly, so ((A=1)) becomes A=1, but leaves (SELECT ...)
		// alone so a bracketed subquery stays an expression.
		while (isWrapped(s) && !s.substring(1).trim().startsWith("SELECT "))
			s = s.substring(1, s.length() - 1).trim();

		int p;
		// Empty text or TRUE gives a condition that holds for every row.
		if (s.length() == 0 || s.equals("TRUE"))
			kind = KIND_ALL;
		else if ((p = ExprUtil.indexOf(s, " OR ")) > 0)
		{
			// OR is split before AND, so A=1 OR B=2 AND C=3 splits at OR and the AND then groups
			// inside the right side.
			kind = KIND_OR;
			left = new Condition(scope, s.substring(0, p));
			right = new Condition(scope, s.substring(p + 4));
		}
		else if ((p = andPosition(s)) > 0)
		{
			// andPosition skips the AND that belongs to a leading BETWEEN, so X BETWEEN 1 AND 5
			// AND Y=2 splits just before Y.
			kind = KIND_AND;
			left = new Condition(scope, s.substring(0, p));
			right = new Condition(scope, s.substring(p + 5));
		}
		else if (s.startsWith("NOT "))
		{
			kind = KIND_NOT;
			// NOT covers everything after it, since OR and AND at this level have already been
			// split off.
			left = new Condition(scope, s.substring(4));
		}
		else if (s.startsWith("EXISTS") && s.substring(6).trim().startsWith("("))
		{
			// EXISTS needs a ( after the keyword, and the subquery is evaluated to a RowSet.
			kind = KIND_EXISTS;
			expr1 = subquery(s.substring(6));
		}
		else if (s.endsWith(" IS NULL") || s.endsWith(" IS NOT NULL"))
		{
			// Matched by suffix before BETWEEN, IN and the comparisons; everything before the last
			// IS becomes the tested value.
			kind = KIND_NULL;
			negate = s.endsWith(" IS NOT NULL");
			expr1 = expression(s.substring(0, s.lastIndexOf(" IS ")));
		}
		else if ((p = ExprUtil.indexOf(s, " BETWEEN ")) > 0)
		{
			kind = KIND_BETWEEN;
			String v = s.substring(0, p).trim();
			// A trailing NOT on the left side, as in X NOT BETWEEN 1 AND 5, sets negate and is
			// removed from the value text.
			if (v.endsWith(" NOT"))
			{
				negate = true;
				v = v.substring(0, v.length() - 4);
			}
			// 9 is the length of " BETWEEN "; the two bounds are split at the first AND that
			// follows it.
			String range = s.substring(p + 9);
			int a = ExprUtil.indexOf(range, " AND ");
			if (a <= 0)
				throw new HgException("BETWEEN缺少AND:" + sql);
			expr1 = expression(v);
			expr2 = expression(range.substring(0, a));
			expr3 = expression(range.substring(a + 5));
		}
		else if ((p = keyword(s, " IN")) > 0)
		{
			// keyword also finds IN followed directly by a parenthesis, as in A IN(1,2).
			kind = KIND_IN;
			String v = s.substring(0, p).trim();
			if (v.endsWith(" NOT"))
			{
				negate = true;
				v = v.substring(0, v.length() - 4);
			}
			expr1 = expression(v);
			String list = s.substring(p + 3).trim();
			if (!isWrapped(list))
				throw new HgException("IN的值列表须在括号中:" + sql);
			String inner = list.substring(1, list.length() - 1).trim();
			items = new ArrayList();
			// A list starting with SELECT or SELECTX is a single subquery; any other list is split
			// on commas by ExprUtil.split.
			if (inner.startsWith("SELECT ") || inner.startsWith("SELECTX "))
				expr2 = subquery(list);
			else
			{
				String[] vals = ExprUtil.split(inner, ',');
				for (int i = 0; i < vals.length; i++)
					items.add(expression(vals[i]));
			}
		}
		else if ((p = ExprUtil.indexOf(s, " LIKE ")) > 0)
		{
			kind = KIND_LIKE;
			String v = s.substring(0, p).trim();
			if (v.endsWith(" NOT"))
			{
				negate = true;
				v = v.substring(0, v.length() - 4);
			}
			expr1 = expression(v);
			expr2 = expression(s.substring(p + 6));
		}
		else if ((p = comparison(s)) > 0)
		{
			// Two chars are read to detect <>, != , >= and <=; anything else is a one-char =, > or
			// <.
			String op = s.substring(p, p + 2);
			int len = 2;
			if (op.equals("<>") || op.equals("!="))
				kind = KIND_NE;
			else if (op.equals(">="))
				kind = KIND_GE;
			else if (op.equals("<="))
				kind = KIND_LE;
			else
			{
				len = 1;
				char c = s.charAt(p);
				kind = c == '=' ? KIND_EQ : (c == '>' ? KIND_GT : KIND_LT);
			}
			expr1 = expression(s.substring(0, p));
			expr2 = expression(s.substring(p + len));
		}
		else
		{
			// Fallback for text with no operator, such as a boolean column; isTrue converts its
			// value with false as the default.
			kind = KIND_EXPR;
			expr1 = expression(s);
		}
		prepared = true;
	}

	private SqlExpression expression(String text) throws HgException
	{
		SqlExpression e = new SqlExpression(scope, text.trim());
		e.prepare();
		return e;
	}

	/**
	 * 括号中的子查询，求值结果为整个RowSet。
	 */
	private SqlExpression subquery(String text) throws HgException
	{
		SqlExpression e = new SqlExpression(scope, text.trim());
		e.dataType = 9001;
		e.prepare();
		return e;
	}

	/**
	 * 整个文本由一对匹配的括号括起。
	 */
	private static boolean isWrapped(String s)
	{
		if (s.length() < 2 || s.charAt(0) != '(' || s.charAt(s.length() - 1) != ')')
			return false;
		// A closing parenthesis at depth 1 before the last char ends the first group early, as in
		// (A=1) OR (B=2), so such text is not counted as wrapped.
		int[] depth = ExprUtil.depths(s);
		for (int i = 0; i < s.length() - 1; i++)
		{
			if (depth[i] == 1 && s.charAt(i) == ')')
				return false;
		}
		return true;
	}

	/**
	 * 第一个用于连接条件的AND的位置；第一项中BETWEEN的AND不算。
	 */
	private static int andPosition(String s)
	{
		int from = 0;
		boolean between = false;
		while (true)
		{
			int p = ExprUtil.indexOf(s.substring(from), " AND ");
			if (p < 0)
				return -1;
			p += from;
			// Only the first BETWEEN is skipped; once the flag is set, the next AND found is
			// returned.
			if (!between && ExprUtil.indexOf(s.substring(0, p), " BETWEEN ") > 0)
			{
				between = true;
				from = p + 5;
			}
			else
				return p;
		}
	}

	/**
	 * 查找关键字后跟空格或左括号的位置（如" IN "或" IN("）。
	 */
	private static int keyword(String s, String key)
	{
		// Takes the earlier of the two forms, with q > 0 required so that a match at position 0 is
		// not used.
		int p = ExprUtil.indexOf(s, key + " ");
		int q = ExprUtil.indexOf(s, key + "(");
		if (p < 0 || (q > 0 && q < p))
			p = q;
		return p;
	}

	/**
	 * 引号和括号之外第一个比较运算符的位置。
	 */
	private static int comparison(String s)
	{
		int[] depth = ExprUtil.depths(s);
		// Starts at 1 so that an operator never splits off an empty left side; depth 0 keeps
		// operators inside parentheses out.
		for (int i = 1; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (depth[i] == 0 && (c == '=' || c == '<' || c == '>' || (c == '!' && i + 1 < s.length() && s.charAt(i + 1) == '=')))
				return i;
		}
		return -1;
	}

	/**
	 * 对当前行（或分组）求条件的真假。
	 */
	public boolean isTrue(Session session) throws HgException
	{
		// Prepares on first use, so children and callers can evaluate without calling prepare
		// themselves.
		if (!prepared)
			prepare();
		waitWhilePaused(session);
		boolean res;
		switch (kind)
		{
		case KIND_ALL:
			return true;
		case KIND_AND:
			// Short-circuits: when the left side decides the result the right side is not
			// evaluated, so its subqueries do not run.
			return pass(left).isTrue(session) && pass(right).isTrue(session);
		case KIND_OR:
			return pass(left).isTrue(session) || pass(right).isTrue(session);
		case KIND_NOT:
			return !pass(left).isTrue(session);
		case KIND_EXISTS:
			res = ((RowSet) eval(expr1, session)).size() > 0;
			break;
		case KIND_NULL:
			res = isNull(eval(expr1, session));
			break;
		case KIND_BETWEEN:
		{
			Object v = eval(expr1, session);
			int t = expr1.dataType;
			Object lo = eval(expr2, session);
			int tlo = expr2.dataType;
			Object hi = eval(expr3, session);
			// Inclusive at both ends: X BETWEEN 1 AND 5 is true for 1 and for 5, and a reversed
			// range such as 5 AND 1 matches nothing.
			res = compare(v, t, lo, tlo) >= 0 && compare(v, t, hi, expr3.dataType) <= 0;
			break;
		}
		case KIND_IN:
		{
			Object v = eval(expr1, session);
			int t = expr1.dataType;
			res = false;
			if (expr2 != null)
			{
				RowSet rs = (RowSet) eval(expr2, session);
				// Only the first column of the subquery is compared, typed by its field. A result
				// with no fields falls back to VARCHAR, and the loop stops at the first match.
				int t2 = rs.fieldSize() > 0 ? rs.fieldAt(0).type : Types.VARCHAR;
				for (int i = 0; !res && i < rs.size(); i++)
					res = compare(v, t, rs.getCellValue(i, 0), t2) == 0;
			}
			else
			{
				for (int i = 0; !res && i < items.size(); i++)
				{
					SqlExpression e = (SqlExpression) items.get(i);
					res = compare(v, t, eval(e, session), e.dataType) == 0;
				}
			}
			break;
		}
		case KIND_LIKE:
		{
			String v = ValueConverter.toText(eval(expr1, session), "");
			String pat = ValueConverter.toText(eval(expr2, session), "");
			// matches needs the whole value to fit the pattern, so 'ab' LIKE 'a' is false while
			// 'ab' LIKE 'a%' is true.
			res = likePattern(pat).matcher(v).matches();
			break;
		}
		case KIND_EXPR:
			// Values that cannot be read as a boolean count as false.
			res = ValueConverter.toBoolean(eval(expr1, session), false);
			break;
		default:
		{
			Object v1 = eval(expr1, session);
			int t1 = expr1.dataType;
			Object v2 = eval(expr2, session);
			int c = compare(v1, t1, v2, expr2.dataType);
			if (kind == KIND_EQ)
				res = c == 0;
			else if (kind == KIND_NE)
				res = c != 0;
			else if (kind == KIND_GT)
				res = c > 0;
			else if (kind == KIND_GE)
				res = c >= 0;
			else if (kind == KIND_LT)
				res = c < 0;
			else
				res = c <= 0;
		}
		}
		// negate flips only the results of the leaf forms computed above.
		return negate ? !res : res;
	}

	/**
	 * 把当前行或分组交给子条件。
	 */
	private Condition pass(Condition c)
	{
		// Children share the parent's row and group, so data set once on the root reaches every
		// node of the tree.
		c.row = row;
		c.data = data;
		c.dataStyle = dataStyle;
		return c;
	}

	/**
	 * 对当前行（dataStyle为1）或分组（dataStyle为2，逐行结果折叠为一个值）计算表达式。
	 */
	private Object eval(SqlExpression e, Session session) throws HgException
	{
		// In group mode the expression sees the whole RowSet; otherwise it sees only the current
		// row.
		if (dataStyle == 2)
		{
			e.data = data;
			e.dataStyle = 2;
		}
		else
		{
			e.data = row;
			e.dataStyle = 1;
		}
		e.execute(session);
		if (e.style == 4)
			e.collapseRows();
		return e.value;
	}

	private static boolean isNull(Object v)
	{
		return v == null || (v instanceof String && ((String) v).length() == 0);
	}

	private static boolean isNumeric(int type)
	{
		return type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE || type == Types.FLOAT || type == Types.SMALLINT
			|| type == Types.TINYINT || type == Types.REAL || type == Types.NUMERIC || type == Types.DECIMAL;
	}

	/**
	 * 两个值都是数值（或一边是数值、另一边是数字文本）时按数值比较，否则按文本比较。
	 */
	private static int compare(Object v1, int t1, Object v2, int t2) throws HgException
	{
		boolean n1 = isNumeric(t1) || v1 instanceof Number;
		boolean n2 = isNumeric(t2) || v2 instanceof Number;
		// An INTEGER column against the text '10' compares as DOUBLE, so 9 is less than 10. Two
		// VARCHAR values '9' and '10' compare as text.
		boolean numeric = (n1 && n2) || (n1 && isNumber(v2)) || (n2 && isNumber(v1));
		return ValueOps.compareValues(v1, v2, numeric ? Types.DOUBLE : Types.VARCHAR);
	}

	private static boolean isNumber(Object v)
	{
		if (v instanceof Number)
			return true;
		// Blank strings are not numbers. Anything Double.parseDouble accepts, such as 1e3, counts
		// as one.
		if (!(v instanceof String) || ((String) v).trim().length() == 0)
			return false;
		try
		{
			Double.parseDouble(((String) v).trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * LIKE模式：%匹配任意串，_匹配一个字符。
	 */
	private Pattern likePattern(String pat)
	{
		// Pattern.toString gives the source regex, so compiling happens only when the text
		// changes; with a constant pattern it compiles once. DOTALL lets % and _ match line
		// breaks.
		if (pattern == null || !pattern.toString().equals(toRegex(pat)))
			pattern = Pattern.compile(toRegex(pat), Pattern.DOTALL);
		return pattern;
	}

	private static String toRegex(String pat)
	{
		StringBuffer buf = new StringBuffer();
		int start = 0;
		for (int i = 0; i < pat.length(); i++)
		{
			char c = pat.charAt(i);
			// Literal runs are quoted so regex characters match themselves: a.b% becomes \Qa.b\E.*
			// . No escape character is recognized.
			if (c == '%' || c == '_')
			{
				if (i > start)
					buf.append(Pattern.quote(pat.substring(start, i)));
				buf.append(c == '%' ? ".*" : ".");
				start = i + 1;
			}
		}
		if (start < pat.length())
			buf.append(Pattern.quote(pat.substring(start)));
		return buf.toString();
	}

	public boolean evaluate(Session session) throws HgException
	{
		return isTrue(session);
	}

	/**
	 * 条件为空（对所有行为真）。
	 */
	public boolean isAll() throws HgException
	{
		if (!prepared)
			prepare();
		return kind == KIND_ALL;
	}

	/**
	 * 收集可用于索引查找的条件：最外层AND连接的"列 比较运算 常量"项，依文本顺序生成BindParam（index为比较代码）。
	 */
	public void fillRules(ArrayList rules) throws HgException
	{
		if (!prepared)
			prepare();
		// Only AND children are walked. OR, NOT, LIKE, IN and the other forms add nothing, so
		// every rule collected must hold for a row to match.
		if (kind == KIND_AND)
		{
			left.fillRules(rules);
			right.fillRules(rules);
		}
		else if (kind >= KIND_EQ && kind <= KIND_LE)
		{
			// A column compared with a constant becomes a rule that uses the constant's sortValue.
			if (expr1.kind == RowRule.NAME_KIND && expr2.isConstant())
				rules.add(new BindParam(expr1, kind, expr2.sortValue));
			else if (expr2.kind == RowRule.NAME_KIND && expr1.isConstant())
			{
				// 常量在左边时运算方向相反
				int k = kind;
				// Swaps the direction so the column is on the left: 5 < X becomes X > 5. EQ and NE
				// need no change.
				if (k == KIND_GT)
					k = KIND_LT;
				else if (k == KIND_LT)
					k = KIND_GT;
				else if (k == KIND_GE)
					k = KIND_LE;
				else if (k == KIND_LE)
					k = KIND_GE;
				rules.add(new BindParam(expr2, k, expr1.sortValue));
			}
		}
	}

	public void collectColumns(ArrayList rules) throws HgException
	{
		// Delegates to fillRules, so it collects index rules rather than column names.
		fillRules(rules);
	}

	public ArrayList getChildren(Session session) throws HgException
	{
		if (!prepared)
			prepare();
		// Children are listed in a fixed order: left, right, expr1 to expr3, then the IN items.
		ArrayList list = new ArrayList();
		if (left != null)
			list.add(left);
		if (right != null)
			list.add(right);
		if (expr1 != null)
			list.add(expr1);
		if (expr2 != null)
			list.add(expr2);
		if (expr3 != null)
			list.add(expr3);
		if (items != null)
			list.addAll(items);
		return list;
	}

	/**
	 * 收集条件引用的列名。
	 */
	public void initChildren(ArrayList cols) throws HgException
	{
		if (!prepared)
			prepare();
		if (left != null)
			left.initChildren(cols);
		if (right != null)
			right.initChildren(cols);
		if (expr1 != null)
			expr1.initChildren(cols);
		if (expr2 != null)
			expr2.initChildren(cols);
		if (expr3 != null)
			expr3.initChildren(cols);
		for (int i = 0; items != null && i < items.size(); i++)
			((SqlExpression) items.get(i)).initChildren(cols);
	}

	/**
	 * 同 {@link #getSql()}，供 com.hg.appdb 调用。
	 */
	public String toSql()
	{
		return getSql();
	}
}
