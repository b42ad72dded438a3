/*
 * Turns a FROM-style source list into the rows of a query. prepare cuts the text at commas and
 * join keywords into Source entries, each holding a table or variable name, a subquery or function
 * expression, an alias, the join kind and an ON condition. execute reads a single table through
 * the session with WHERE pushed down, or fetches every source, prefixes field names with the
 * alias, joins sources left to right with nested loops and filters the result with WHERE. execute
 * and initChildren call prepare when it has not run.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;

/**
 * 查询的数据来源（FROM子句）及其WHERE条件，执行结果（value）为RowSet。
 * <p>
 * 来源可以是表或视图（[模式.]名称）、程序块中的RowSet变量、函数（如SERIAL(0)）或括号中的子查询，
 * 后面可带别名（[AS] 别名）。多个来源以逗号（笛卡尔积）或[INNER] JOIN、LEFT [OUTER] JOIN、RIGHT [OUTER] JOIN、
 * CROSS JOIN连接，JOIN后的ON为连接条件。多个来源连接时，结果的字段名为"别名.字段名"。
 */
public class Query extends Statement2
{
	/** 单一来源时指定的别名，优先于文本中的别名 */
	public String alias = "";

	private static final int JOIN_CROSS = 0;
	private static final int JOIN_INNER = 1;
	private static final int JOIN_LEFT = 2;
	private static final int JOIN_RIGHT = 3;

	/**
	 * JOIN_WORDS and JOIN_KINDS are parallel: the keyword at each index yields the join kind at
	 * the same index.
	 */
	private static final String[] JOIN_WORDS = { " LEFT OUTER JOIN ", " RIGHT OUTER JOIN ", " LEFT JOIN ", " RIGHT JOIN ",
		" INNER JOIN ", " CROSS JOIN ", " JOIN " };
	private static final int[] JOIN_KINDS = { JOIN_LEFT, JOIN_RIGHT, JOIN_LEFT, JOIN_RIGHT, JOIN_INNER, JOIN_CROSS, JOIN_INNER };

	/** 来源列表 */
	private ArrayList sources = new ArrayList();
	private Condition where;
	/** 查询各子句引用的列名 */
	private ArrayList columns;

	private static class Source
	{
		int join = JOIN_CROSS;
		String name;
		String alias = "";
		/** 子查询或函数 */
		Statement2 expr;
		Condition on;
	}

	public Query(ParseContext scope, String sql)
	{
		super(scope, sql);
	}

	public void setWhere(String text)
	{
		where = new Condition(scope, text);
	}

	/**
	 * 记录查询引用的列，单一来源时以其为请求的字段列表。
	 */
	public void bindColumns(Session session, ArrayList cols)
	{
		columns = cols;
	}

	public void prepare() throws HgException
	{
		String s = sql.trim();
		if (s.length() == 0)
			throw new HgException("缺少数据来源");
		sources.clear();
		int join = JOIN_CROSS;
		// A text that is itself a query becomes the only source, with its whole text as name.
		if (s.startsWith("SELECT ") || s.startsWith("SELECTX ") || s.startsWith("#"))
		{
			// 整个来源是一个查询（如FOR r IN SELECT ... LOOP）
			Source src = new Source();
			src.expr = new SelectStatement(scope, s);
			src.expr.prepare();
			src.name = s;
			sources.add(src);
			s = "";
		}
		while (s.length() > 0)
		{
			// Each pass takes the earliest comma or join keyword; the kind it finds applies to the
			// following source, so the first source is always CROSS. Example: "a LEFT JOIN b ON
			// a.x=b.x, c" yields a as CROSS, b as LEFT with its ON, and c as CROSS.
			int p = -1, len = 0, next = JOIN_CROSS;
			int c = ExprUtil.indexOf(s, ",");
			if (c >= 0)
			{
				p = c;
				len = 1;
			}
			for (int i = 0; i < JOIN_WORDS.length; i++)
			{
				int q = ExprUtil.indexOf(s, JOIN_WORDS[i]);
				if (q >= 0 && (p < 0 || q < p))
				{
					p = q;
					len = JOIN_WORDS[i].length();
					next = JOIN_KINDS[i];
				}
			}
			String part = p >= 0 ? s.substring(0, p) : s;
			sources.add(parseSource(part.trim(), join));
			join = next;
			s = p >= 0 ? s.substring(p + len).trim() : "";
		}
		if (sources.size() == 1 && alias != null && alias.length() > 0)
			((Source) sources.get(0)).alias = alias;
		if (where != null)
			where.prepare();
		prepared = true;
	}

	private Source parseSource(String text, int join) throws HgException
	{
		Source src = new Source();
		src.join = join;
		// INNER, LEFT and RIGHT joins need ON; comma and CROSS sources may omit it.
		int on = ExprUtil.indexOf(text, " ON ");
		if (on > 0)
		{
			src.on = new Condition(scope, text.substring(on + 4));
			src.on.prepare();
			text = text.substring(0, on).trim();
		}
		else if (join == JOIN_INNER || join == JOIN_LEFT || join == JOIN_RIGHT)
			throw new HgException("JOIN缺少ON条件:" + text);
		if (text.length() == 0)
			throw new HgException("缺少数据来源");
		String[] t = ExprUtil.split(text, ' ');
		String first = t[0];
		// A first token starting with '(' loses its first and last characters and the rest is
		// prepared as a SELECT; a token with '(' further in is a function call.
		if (first.startsWith("("))
		{
			String inner = first.substring(1, first.length() - 1).trim();
			src.expr = new SelectStatement(scope, inner);
			src.expr.prepare();
			src.name = first;
		}
		else if (first.indexOf('(') > 0)
		{
			src.expr = new SqlExpression(scope, first);
			src.expr.dataType = 9001;
			src.expr.prepare();
			src.name = first;
		}
		else
		{
			// A plain name gets its name part as default alias, without a leading ':'.
			src.name = first;
			src.alias = ExprUtil.namePart(first);
			if (src.alias.startsWith(":"))
				src.alias = src.alias.substring(1);
		}
		// Example: "emp AS e" and "emp e" both set alias e, while "emp e x" is rejected.
		int i = 1;
		if (i < t.length && t[i].equals("AS"))
			i++;
		if (i < t.length)
			src.alias = t[i++];
		if (i < t.length)
			throw new HgException("无法识别的数据来源:" + text);
		return src;
	}

	public void execute(Session session) throws HgException
	{
		if (!prepared)
			prepare();
		waitWhilePaused(session);
		dataType = 9001;
		if (sources.size() == 1)
		{
			Source src = (Source) sources.get(0);
			// Only a single real table lets the session apply WHERE and the requested fields
			// itself; a variable, subquery or function is fetched whole and filtered afterwards.
			if (src.expr == null && !isVariable(session, src.name))
			{
				// 表：条件交由表筛选，可利用其索引与行权限
				value = session.queryRowsWith(ExprUtil.ownerPart(src.name), ExprUtil.namePart(src.name), requestedFields(),
					src.alias, where);
			}
			else
				value = FieldCopier.filter(session, fetch(session, src), src.alias, where);
			return;
		}

		// With several sources WHERE is applied last, to alias-prefixed names, so conditions refer
		// to alias.field.
		RowSet result = qualify(fetch(session, (Source) sources.get(0)), ((Source) sources.get(0)).alias);
		for (int i = 1; i < sources.size(); i++)
		{
			Source src = (Source) sources.get(i);
			result = join(session, result, qualify(fetch(session, src), src.alias), src);
		}
		value = FieldCopier.filter(session, result, "", where);
	}

	/**
	 * 单一表来源时请求的字段：查询引用的不带*的列名；引用了*或未绑定时为null（全部字段）。
	 */
	private ArrayList requestedFields()
	{
		// Example: columns e.id and e.name request the fields named by their name parts; any entry
		// containing '*' asks for all fields.
		if (columns == null)
			return null;
		ArrayList fields = new ArrayList();
		for (int i = 0; i < columns.size(); i++)
		{
			String c = (String) columns.get(i);
			if (c.indexOf('*') >= 0)
				return null;
			fields.add(new Field(ExprUtil.namePart(c)));
		}
		return fields;
	}

	/**
	 * 来源是程序块中的RowSet变量：以":"开头、$OUTPUT，或不是表而在块中有此变量。
	 */
	private boolean isVariable(Session session, String name)
	{
		// A name the session can resolve as a table wins over a block variable of the same name;
		// with no session the variable wins.
		if (name.equals("$OUTPUT") || name.startsWith(":"))
			return true;
		if (scope == null || scope.getVar(name) == null)
			return false;
		return session == null || !session.isResolvable(ExprUtil.ownerPart(name), ExprUtil.namePart(name));
	}

	/**
	 * 取一个来源的全部行。
	 */
	private RowSet fetch(Session session, Source src) throws HgException
	{
		if (src.expr != null)
		{
			src.expr.execute(session);
			Object v = src.expr.value;
			// The expression's value is cleared after conversion, so only the returned RowSet
			// refers to the rows.
			src.expr.value = null;
			return ValueConverter.toRowSet(v);
		}
		if (isVariable(session, src.name))
			return resolveRowSet(session, src.name.startsWith(":") ? src.name.substring(1) : src.name);
		return session.queryRowsWith(ExprUtil.ownerPart(src.name), ExprUtil.namePart(src.name), null, src.alias, null);
	}

	/**
	 * 复制为字段名带别名前缀的记录集，用于多个来源的连接。
	 */
	private static RowSet qualify(RowSet rs, String alias) throws HgException
	{
		ArrayList fields = rs.cloneFields();
		for (int i = 0; i < fields.size(); i++)
		{
			Field f = (Field) fields.get(i);
			// An empty alias leaves field names as they are.
			if (alias.length() > 0)
				f.name = alias + "." + f.getShortName();
		}
		RowSet ret = new RowSet(fields);
		for (int i = 0; i < rs.size(); i++)
			ret.addObj(rs.getData(i).clone());
		return ret;
	}

	/**
	 * 按连接方式连接两个记录集。
	 */
	private RowSet join(Session session, RowSet a, RowSet b, Source src) throws HgException
	{
		ArrayList fields = a.cloneFields();
		fields.addAll(b.cloneFields());
		RowSet ret = new RowSet(fields);
		Row r = ret.createRow();
		int na = a.fieldSize(), nb = b.fieldSize();
		// For RIGHT joins b drives the outer loop, but concat still puts a's columns first, so
		// each row matches the field list order.
		boolean right = src.join == JOIN_RIGHT;
		RowSet outer = right ? b : a;
		RowSet inner = right ? a : b;
		for (int i = 0; i < outer.size(); i++)
		{
			Object[] o = outer.getData(i);
			boolean matched = false;
			for (int j = 0; j < inner.size(); j++)
			{
				Object[] in = inner.getData(j);
				r.data = right ? concat(in, o, na, nb) : concat(o, in, na, nb);
				// The ON condition is evaluated against the combined row; without ON every pair is
				// kept, e.g. 2 rows joined with 3 give 6.
				if (src.on != null)
				{
					src.on.row = r;
					if (!src.on.isTrue(session))
						continue;
				}
				matched = true;
				ret.add(r);
			}
			// Outer rows with no match survive only in LEFT and RIGHT joins, with the other side's
			// columns left null.
			if (!matched && (src.join == JOIN_LEFT || right))
			{
				r.data = right ? concat(null, o, na, nb) : concat(o, null, na, nb);
				ret.add(r);
			}
		}
		return ret;
	}

	/**
	 * A null side leaves its na or nb slots null; copy lengths come from the field counts.
	 */
	private static Object[] concat(Object[] a, Object[] b, int na, int nb)
	{
		Object[] d = new Object[na + nb];
		if (a != null)
			System.arraycopy(a, 0, d, 0, na);
		if (b != null)
			System.arraycopy(b, 0, d, na, nb);
		return d;
	}

	/**
	 * 收集WHERE与ON条件引用的列名。
	 */
	public void initChildren(ArrayList cols) throws HgException
	{
		if (!prepared)
			prepare();
		if (where != null)
			where.initChildren(cols);
		for (int i = 0; i < sources.size(); i++)
		{
			Source src = (Source) sources.get(i);
			if (src.on != null)
				src.on.initChildren(cols);
		}
	}
}
