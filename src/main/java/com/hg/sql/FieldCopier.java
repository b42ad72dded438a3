package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 记录集运算：字段复制、筛选、投影、分组、排序、去重及集合运算，以及内存记录集上的更新与删除。
 */
public class FieldCopier
{
	/**
	 * 字段列表的深拷贝。
	 */
	public static ArrayList copyFields(ArrayList fields)
	{
		ArrayList list = new ArrayList(fields.size());
		for (int i = 0; i < fields.size(); i++)
			list.add(((Field) fields.get(i)).clone());
		return list;
	}

	/**
	 * 以新的字段列表复制记录集，各列按位置对应，值转换为新字段的类型。
	 */
	public static RowSet copyFields(RowSet rs, ArrayList fields) throws HgException
	{
		RowSet ret = new RowSet(fields);
		int n = Math.min(fields.size(), rs.fieldSize());
		for (int i = 0; i < rs.size(); i++)
		{
			Object[] src = rs.getData(i);
			Object[] dst = new Object[fields.size()];
			for (int c = 0; c < n; c++)
				dst[c] = ValueConverter.convertToType(src[c], ((Field) fields.get(c)).type);
			ret.addObj(dst);
		}
		return ret;
	}

	/**
	 * 筛选满足条件的行（条件为null时为全部行），结果记录集使用给定的别名（空串时保留原别名）。
	 */
	public static RowSet filter(Session session, RowSet rs, String alias, Condition cond) throws HgException
	{
		RowSet ret = rs.createRowSet();
		if (alias != null && alias.length() > 0)
			ret.alise = alias;
		Row r = ret.createRow();
		for (int i = 0; i < rs.size(); i++)
		{
			r.data = rs.getData(i);
			r.rowno = i + 1;
			if (cond != null)
			{
				cond.row = r;
				if (!cond.isTrue(session))
					continue;
			}
			ret.add(r);
		}
		return ret;
	}

	/**
	 * 筛选后只保留指定的字段（按名称，null为全部字段）。
	 */
	public static RowSet select(Session session, RowSet rs, ArrayList fields, String alias, Condition cond) throws HgException
	{
		RowSet filtered = filter(session, rs, alias, cond);
		if (fields == null)
			return filtered;
		ArrayList idx = new ArrayList();
		ArrayList flds = new ArrayList();
		for (int i = 0; i < fields.size(); i++)
		{
			int p = filtered.fieldIndex(((Field) fields.get(i)).name);
			if (p >= 0)
			{
				idx.add(new Integer(p));
				flds.add(filtered.fieldAt(p).clone());
			}
		}
		RowSet ret = new RowSet(flds);
		ret.alise = filtered.alise;
		for (int i = 0; i < filtered.size(); i++)
		{
			Object[] src = filtered.getData(i);
			Object[] dst = new Object[flds.size()];
			for (int c = 0; c < dst.length; c++)
				dst[c] = src[((Integer) idx.get(c)).intValue()];
			ret.addObj(dst);
		}
		return ret;
	}

	/**
	 * 删除满足条件的行，返回删除的行数。
	 */
	public static int deleteRows(Session session, RowSet rs, Condition cond) throws HgException
	{
		int count = 0;
		for (int i = rs.size() - 1; i >= 0; i--)
		{
			if (cond != null)
			{
				cond.row = rs.get(i);
				if (!cond.isTrue(session))
					continue;
			}
			rs.remove(i);
			count++;
		}
		return count;
	}

	/**
	 * 按赋值表更新满足条件的行，返回更新的行数。
	 */
	public static int updateRows(Session session, RowSet rs, HashMap set, Condition cond) throws HgException
	{
		int count = 0;
		for (int i = 0; i < rs.size(); i++)
		{
			Row r = rs.get(i);
			if (cond != null)
			{
				cond.row = r;
				if (!cond.isTrue(session))
					continue;
			}
			copyValues(session, r, set);
			rs.set(i, r);
			count++;
		}
		return count;
	}

	/**
	 * 按赋值表（字段名-表达式或值）给行赋值。所有表达式都按赋值前的行计算。
	 */
	public static void copyValues(Session session, Row row, HashMap set) throws HgException
	{
		HashMap vals = new HashMap();
		for (Iterator it = set.keySet().iterator(); it.hasNext();)
		{
			Object key = it.next();
			Object v = set.get(key);
			if (v instanceof Statement2)
			{
				Statement2 e = (Statement2) v;
				e.data = row;
				e.dataStyle = 1;
				e.execute(session);
				v = e.value;
			}
			vals.put(key, v);
		}
		for (Iterator it = vals.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			row.set(key, vals.get(key));
		}
	}

	/**
	 * 同 {@link #copyRows(Session, RowSet, SelectList)}，供 com.hg.appdb 调用。
	 */
	public static RowSet copy(Session session, RowSet rs, SelectList list) throws HgException
	{
		return copyRows(session, rs, list);
	}

	/**
	 * 投影：对每一行计算选择项，"*"与"别名.*"展开为来源的字段。
	 */
	public static RowSet copyRows(Session session, RowSet rs, SelectList list) throws HgException
	{
		if (!list.prepared)
			list.prepare();
		ArrayList cols = new ArrayList();
		ArrayList names = new ArrayList();
		expand(rs, list, cols, names);
		int n = cols.size();
		int[] types = new int[n];
		boolean[] typed = new boolean[n];
		ArrayList out = new ArrayList();
		for (int i = 0; i < rs.size(); i++)
		{
			Row r = rs.get(i);
			Object[] d = new Object[n];
			for (int c = 0; c < n; c++)
			{
				Object col = cols.get(c);
				if (col instanceof Integer)
				{
					int p = ((Integer) col).intValue();
					d[c] = r.data[p];
					types[c] = rs.fieldAt(p).type;
				}
				else
				{
					SqlExpression e = (SqlExpression) col;
					e.data = r;
					e.dataStyle = 1;
					e.execute(session);
					d[c] = e.value;
					if (!typed[c] || types[c] == 0)
						types[c] = e.dataType;
				}
				typed[c] = true;
			}
			out.add(d);
		}
		return build(rs, cols, names, types, typed, out);
	}

	/**
	 * 分组：按分组表达式（null或空串为不分组）把行分组，对每组计算选择项（逐行的结果折叠为一个值）；
	 * 不满足having的组被略去，结果按orderBy排序。分组表达式在scope中解析。
	 */
	public static RowSet copyRows(Session session, RowSet rs, String[] groupCols, SelectList list, Condition having,
		OrderByClause orderBy, ParseContext scope) throws HgException
	{
		if (!list.prepared)
			list.prepare();
		// 分组表达式
		ArrayList groupExprs = new ArrayList();
		for (int i = 0; groupCols != null && i < groupCols.length; i++)
		{
			if (groupCols[i] != null && groupCols[i].trim().length() > 0)
			{
				SqlExpression e = new SqlExpression(scope, groupCols[i].trim());
				e.prepare();
				groupExprs.add(e);
			}
		}
		LinkedHashMap groups = new LinkedHashMap();
		for (int i = 0; i < rs.size(); i++)
		{
			Row r = rs.get(i);
			Object[] key = new Object[groupExprs.size()];
			for (int k = 0; k < key.length; k++)
			{
				SqlExpression e = (SqlExpression) groupExprs.get(k);
				e.data = r;
				e.dataStyle = 1;
				e.execute(session);
				key[k] = e.value;
			}
			List gk = Arrays.asList(key);
			RowSet g = (RowSet) groups.get(gk);
			if (g == null)
			{
				g = rs.createRowSet();
				groups.put(gk, g);
			}
			g.addObj(rs.getData(i));
		}
		// 不分组时，即使没有行也有一个（空的）组
		if (groupExprs.size() == 0 && groups.size() == 0)
			groups.put(Arrays.asList(new Object[0]), rs.createRowSet());

		ArrayList cols = new ArrayList();
		ArrayList names = new ArrayList();
		expand(rs, list, cols, names);
		int n = cols.size();
		int[] types = new int[n];
		boolean[] typed = new boolean[n];
		ArrayList out = new ArrayList();
		ArrayList keys = new ArrayList();
		int[] keyTypes = orderBy == null ? new int[0] : new int[orderBy.terms.size()];
		if (orderBy != null && !orderBy.prepared)
			orderBy.prepare();
		for (Iterator it = groups.values().iterator(); it.hasNext();)
		{
			RowSet g = (RowSet) it.next();
			if (having != null)
			{
				having.row = null;
				having.data = g;
				having.dataStyle = 2;
				if (!having.isTrue(session))
					continue;
			}
			Object[] d = new Object[n];
			for (int c = 0; c < n; c++)
			{
				Object col = cols.get(c);
				if (col instanceof Integer)
				{
					int p = ((Integer) col).intValue();
					d[c] = g.size() > 0 ? g.getCellValue(0, p) : null;
					types[c] = rs.fieldAt(p).type;
				}
				else
				{
					SqlExpression e = (SqlExpression) col;
					d[c] = evalGroup(session, e, g);
					if (!typed[c] || types[c] == 0)
						types[c] = e.dataType;
				}
				typed[c] = true;
			}
			out.add(d);
			if (orderBy != null)
			{
				Object[] k = new Object[keyTypes.length];
				for (int t = 0; t < k.length; t++)
				{
					RowRule e = ((SortKey) orderBy.terms.get(t)).expression;
					int p = outputIndex(e, names);
					if (p >= 0)
					{
						k[t] = d[p];
						keyTypes[t] = types[p];
					}
					else
					{
						k[t] = evalGroup(session, e, g);
						keyTypes[t] = e.dataType;
					}
				}
				keys.add(k);
			}
		}
		if (orderBy != null)
			sort(out, keys, keyTypes, orderBy, false);
		return build(rs, cols, names, types, typed, out);
	}

	/**
	 * 对一组行计算表达式，逐行的结果折叠为一个值。
	 */
	private static Object evalGroup(Session session, RowRule e, RowSet g) throws HgException
	{
		e.data = g;
		e.dataStyle = 2;
		e.execute(session);
		if (e.style == 4)
			e.collapseRows();
		Object v = e.value;
		e.data = null;
		e.dataStyle = 1;
		return v;
	}

	/**
	 * 排序项所指的输出列：与输出列同名的名称，或表示列序号（从1起）的整数常量。否则返回-1。
	 */
	private static int outputIndex(RowRule e, ArrayList names) throws HgException
	{
		if (!e.prepared)
			e.prepare();
		if (e.kind == RowRule.NAME_KIND)
		{
			for (int i = 0; i < names.size(); i++)
				if (((String) names.get(i)).equalsIgnoreCase(ExprUtil.namePart((String) e.sortValue)))
					return i;
		}
		else if (e.isConstant() && e.sortValue instanceof Long)
		{
			long p = ((Long) e.sortValue).longValue();
			if (p >= 1 && p <= names.size())
				return (int) p - 1;
		}
		return -1;
	}

	/**
	 * 把选择项展开为输出列：来源字段序号（Integer）或表达式（SqlExpression），并给出列名。
	 */
	private static void expand(RowSet rs, SelectList list, ArrayList cols, ArrayList names) throws HgException
	{
		for (int i = 0; i < list.columns.size(); i++)
		{
			SelectItem item = (SelectItem) list.columns.get(i);
			String text = item.expr.getSql().trim();
			if (text.equals("*") || text.endsWith(".*"))
			{
				String prefix = text.equals("*") ? null : text.substring(0, text.length() - 2);
				for (int f = 0; f < rs.fieldSize(); f++)
				{
					String name = rs.fieldAt(f).name;
					if (prefix == null || name.startsWith(prefix + ".") || (name.indexOf('.') < 0 && prefix.equals(rs.alise)))
					{
						cols.add(new Integer(f));
						names.add(names.contains(rs.fieldAt(f).getShortName()) ? name : rs.fieldAt(f).getShortName());
					}
				}
			}
			else
			{
				if (!item.expr.prepared)
					item.expr.prepare();
				cols.add(item.expr);
				if (item.alias != null && item.alias.length() > 0)
					names.add(item.alias);
				else if (item.expr.kind == RowRule.NAME_KIND)
					// 与前面的输出列短名相同时取带别名的名称（如D.NAME），按名称取值时各列不混淆
					names.add(names.contains(ExprUtil.namePart(text)) ? text : ExprUtil.namePart(text));
				else
					names.add(text);
			}
		}
	}

	/**
	 * 由输出值建记录集；没有行时由表达式推断字段类型。
	 */
	private static RowSet build(RowSet rs, ArrayList cols, ArrayList names, int[] types, boolean[] typed, ArrayList out)
		throws HgException
	{
		ArrayList fields = new ArrayList();
		Row empty = null;
		for (int c = 0; c < cols.size(); c++)
		{
			Object col = cols.get(c);
			if (col instanceof Integer)
				types[c] = rs.fieldAt(((Integer) col).intValue()).type;
			else if (!typed[c])
			{
				if (empty == null)
					empty = rs.createRow();
				SqlExpression e = (SqlExpression) col;
				e.resolveType(empty);
				types[c] = e.dataType;
			}
			if (types[c] == 0)
				types[c] = Types.VARCHAR;
			fields.add(new Field((String) names.get(c), types[c]));
		}
		RowSet ret = new RowSet(fields);
		for (int i = 0; i < out.size(); i++)
		{
			Object[] d = (Object[]) out.get(i);
			for (int c = 0; c < d.length; c++)
				d[c] = ValueConverter.convertToType(d[c], types[c]);
			ret.addObj(d);
		}
		return ret;
	}

	/**
	 * 按ORDER BY排序记录集（在原记录集中重排）；reverse为true时整体倒序。
	 */
	public static void sortRows(Session session, RowSet rs, OrderByClause orderBy, boolean reverse) throws HgException
	{
		if (!orderBy.prepared)
			orderBy.prepare();
		int nk = orderBy.terms.size();
		int[] keyTypes = new int[nk];
		ArrayList data = new ArrayList();
		ArrayList keys = new ArrayList();
		for (int i = 0; i < rs.size(); i++)
		{
			Row r = rs.get(i);
			Object[] k = new Object[nk];
			for (int t = 0; t < nk; t++)
			{
				RowRule e = ((SortKey) orderBy.terms.get(t)).expression;
				e.data = r;
				e.dataStyle = 1;
				e.execute(session);
				k[t] = e.value;
				if (keyTypes[t] == 0 || keyTypes[t] == Types.VARCHAR)
					keyTypes[t] = e.dataType;
			}
			data.add(r.data);
			keys.add(k);
		}
		sort(data, keys, keyTypes, orderBy, reverse);
		for (int i = 0; i < data.size(); i++)
			rs.setObj(i, data.get(i));
	}

	/**
	 * 按排序键重排数据（稳定排序）。
	 */
	private static void sort(ArrayList data, final ArrayList keys, final int[] keyTypes, final OrderByClause orderBy,
		final boolean reverse) throws HgException
	{
		Integer[] idx = new Integer[data.size()];
		for (int i = 0; i < idx.length; i++)
			idx[i] = new Integer(i);
		final HgException[] error = new HgException[1];
		Arrays.sort(idx, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Object[] k1 = (Object[]) keys.get(((Integer) o1).intValue());
				Object[] k2 = (Object[]) keys.get(((Integer) o2).intValue());
				for (int t = 0; t < k1.length; t++)
				{
					int c;
					try
					{
						c = ValueOps.compareValues(k1[t], k2[t], numericType(keyTypes[t]));
					}
					catch (HgException e)
					{
						error[0] = e;
						return 0;
					}
					if (!((SortKey) orderBy.terms.get(t)).ascending)
						c = -c;
					if (c != 0)
						return reverse ? -c : c;
				}
				return 0;
			}
		});
		if (error[0] != null)
			throw error[0];
		ArrayList sorted = new ArrayList(data.size());
		for (int i = 0; i < idx.length; i++)
			sorted.add(data.get(idx[i].intValue()));
		data.clear();
		data.addAll(sorted);
	}

	/**
	 * 数值类型按ValueOps的数值比较代码（8），其它不变。
	 */
	private static int numericType(int type)
	{
		if (type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE || type == Types.FLOAT || type == Types.SMALLINT
			|| type == Types.TINYINT || type == Types.REAL || type == Types.NUMERIC || type == Types.DECIMAL)
			return Types.DOUBLE;
		return type;
	}

	/**
	 * 去掉重复行（在原记录集中）。
	 */
	public static void finish(RowSet rs) throws HgException
	{
		HashSet seen = new HashSet();
		ArrayList keep = new ArrayList();
		for (int i = 0; i < rs.size(); i++)
		{
			Object[] d = rs.getData(i);
			if (seen.add(Arrays.asList(d)))
				keep.add(d);
		}
		if (keep.size() < rs.size())
		{
			rs.clear();
			for (int i = 0; i < keep.size(); i++)
				rs.addObj(keep.get(i));
		}
	}

	/**
	 * UNION：把b的行加入a并去重。
	 */
	public static void union(RowSet a, RowSet b) throws HgException
	{
		appendRows(a, b);
		finish(a);
	}

	/**
	 * UNION ALL：把b的行按列的位置加入a（值转换为a的字段类型）。
	 */
	public static void appendRows(RowSet a, RowSet b) throws HgException
	{
		int n = Math.min(a.fieldSize(), b.fieldSize());
		for (int i = 0; i < b.size(); i++)
		{
			Object[] src = b.getData(i);
			Object[] dst = new Object[a.fieldSize()];
			for (int c = 0; c < n; c++)
				dst[c] = ValueConverter.convertToType(src[c], a.fieldAt(c).type);
			a.addObj(dst);
		}
	}

	/**
	 * MINUS：a中不在b中的行（去重）。
	 */
	public static RowSet minus(RowSet a, RowSet b) throws HgException
	{
		return setOp(a, b, false);
	}

	/**
	 * INTERSECT：a中也在b中的行（去重）。
	 */
	public static RowSet intersect(RowSet a, RowSet b) throws HgException
	{
		return setOp(a, b, true);
	}

	private static RowSet setOp(RowSet a, RowSet b, boolean inB) throws HgException
	{
		HashSet other = new HashSet();
		for (int i = 0; i < b.size(); i++)
			other.add(Arrays.asList(b.get(i).data));
		RowSet ret = a.createRowSet();
		for (int i = 0; i < a.size(); i++)
		{
			Row r = a.get(i);
			if (other.contains(Arrays.asList(r.data)) == inB)
				ret.add(r);
		}
		finish(ret);
		return ret;
	}
}
