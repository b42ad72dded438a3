/*
 * Builds a cross tabulation. Each source row gets one text key per grouping level for the top (x)
 * and left (y) expressions, and addGroups turns those keys into a nested list of groups with
 * subtotals. Every y group crossed with every x group forms a cell, and the cell's rows feed the
 * statistic expressions. A group holds its member rows as a BitSet of source row indexes, and a
 * cell is the intersection of two such sets. The parsed expression arrays are public fields that
 * each calculate call overwrites.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.TypedStorage;
import com.hg.sql.ExprUtil;
import com.hg.sql.FuncParam;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

/**
 * <p>交叉表：按上分组和左分组对数据集分组统计</p>
 * <p>Cross(数据集, 上分组表达式, 左分组表达式[, 统计表达式])，多个表达式以逗号分隔，统计表达式默认为COUNT()</p>
 * <p>结果集的字段为F1..Fn：前yItems.length列是左分组值，其后每个上分组列各占valItems.length列。
 * 前xItems.length行是各层的上分组值，接着一行是左分组和统计项的名称，其后是数据行。
 * 分组按值首次出现的次序排列，每组之后是它的小计(下层分组值为空)，最后是合计(分组值全为空)。</p>
 */
public class FuncCross extends Function {

	/** 上分组表达式 */
	public String[] xItems = new String[0];
	/** 左分组表达式 */
	public String[] yItems = new String[0];
	/** 统计表达式 */
	public String[] valItems = new String[0];

	/** 一个分组：各层的分组值及组内的行号 */
	private static class Group {
		/**
		 * One text value per level; levels below the group's depth hold empty strings.
		 */
		String[] key;
		/**
		 * Indexes into the source RowSet of the rows in the group. The set may be shared with the
		 * parent call's set, so it must not be modified.
		 */
		BitSet rows;
	}

	/**
	 * Only the data set is required; with no top or left expressions there is a single group on
	 * that axis holding every row.
	 */
	public FuncCross() {
		minParam = 1;
		maxParam = 4;
		defParams.add(new FuncParam("pRowSet", 9001));
		defParams.add(new FuncParam("xExpStr", Types.VARCHAR));
		defParams.add(new FuncParam("yExpStr", Types.VARCHAR));
		defParams.add(new FuncParam("valExpStr", Types.VARCHAR));
	}

	public Object calculate(HashMap vars) throws HgException {
		RowSet src = ValueConverter.toRowSet(MapValues.getObject(vars, "pRowSet", ""));
		xItems = splitItems(MapValues.getString(vars, "xExpStr", ""));
		yItems = splitItems(MapValues.getString(vars, "yExpStr", ""));
		// When no statistic is given, each cell counts its rows.
		valItems = splitItems(MapValues.getString(vars, "valExpStr", "COUNT()"));

		BitSet all = new BitSet();
		all.set(0, src.size());
		ArrayList xGroups = new ArrayList();
		// The call starts from all rows at level 0 with an all-empty key, so the grand total group
		// ends up last in the list. An empty source yields only that group.
		addGroups(groupKeys(src, xItems), all, 0, blankKey(xItems.length), xGroups);
		ArrayList yGroups = new ArrayList();
		addGroups(groupKeys(src, yItems), all, 0, blankKey(yItems.length), yGroups);

		int yCols = yItems.length;
		int valCols = valItems.length;
		ArrayList fields = new ArrayList();
		// Example: one left expression, six top groups and two statistics give 1 + 6 × 2 = 13
		// fields, F1..F13.
		for (int i = 0; i < yCols + xGroups.size() * valCols; i++) {
			fields.add(new Field(new StringBuffer().append("F").append(i + 1).toString()));
		}
		RowSet res = new RowSet(fields);

		//上分组各层的值，每个上分组的值重复写在它的各统计列上
		for (int r = 0; r < xItems.length; r++) {
			Row row = res.add();
			for (int c = 0; c < xGroups.size(); c++) {
				for (int v = 0; v < valCols; v++) {
					// The column for top group c and statistic v is yCols + c*valCols + v; with
					// yCols 1 and valCols 2, group 2 and statistic 1 land in column 6.
					row.set(yCols + c * valCols + v, ((Group) xGroups.get(c)).key[r]);
				}
			}
		}
		//左分组和统计项的名称
		Row title = res.add();
		for (int i = 0; i < yCols; i++) {
			title.set(i, yItems[i]);
		}
		for (int c = 0; c < xGroups.size(); c++) {
			for (int v = 0; v < valCols; v++) {
				title.set(yCols + c * valCols + v, valItems[v]);
			}
		}
		//数据行，每个交叉单元对其中的行计算各统计表达式
		SqlExpression[] vals = new SqlExpression[valCols];
		for (int v = 0; v < valCols; v++) {
			vals[v] = new SqlExpression(blkExp, valItems[v]);
		}
		for (int l = 0; l < yGroups.size(); l++) {
			Group yGroup = (Group) yGroups.get(l);
			Row row = res.add();
			for (int i = 0; i < yCols; i++) {
				row.set(i, yGroup.key[i]);
			}
			for (int c = 0; c < xGroups.size(); c++) {
				// Cloned before the AND so that the groups' own row sets, reused for every cell,
				// stay intact.
				BitSet cell = (BitSet) yGroup.rows.clone();
				cell.and(((Group) xGroups.get(c)).rows);
				RowSet cellRows = src.createRowSet();
				for (int r = cell.nextSetBit(0); r >= 0; r = cell.nextSetBit(r + 1)) {
					cellRows.add(src.get(r));
				}
				for (int v = 0; v < valCols; v++) {
					// The expressions are built once and pointed at each cell's rows before each
					// run.
					vals[v].data = cellRows;
					vals[v].dataStyle = 2;
					vals[v].execute(conn);
					// A style 4 result is passed through collapseRows before its value is stored.
					if (vals[v].style == 4) {
						vals[v].collapseRows();
					}
					row.set(yCols + c * valCols + v, vals[v].value);
				}
			}
		}
		resDataType = 9001;
		return res;
	}

	/**
	 * 对每行计算各分组表达式，得到分组值的文本
	 */
	private String[][] groupKeys(RowSet src, String[] items) throws HgException {
		String[][] keys = new String[src.size()][items.length];
		for (int i = 0; i < items.length; i++) {
			SqlExpression expr = new SqlExpression(blkExp, items[i]);
			expr.data = src;
			expr.dataStyle = 2;
			expr.execute(conn);
			for (int r = 0; r < src.size(); r++) {
				// A style 4 result holds one value per source row; any other result is a single
				// value used for every row.
				keys[r][i] = ValueConverter.toText(expr.style == 4 ? ((TypedStorage) expr.value).getObj(r) : expr.value);
			}
		}
		return keys;
	}

	/**
	 * 把表达式文本规范化(引号外转大写)后按逗号拆开
	 */
	private static String[] splitItems(String exprs) {
		String[] s = ExprUtil.tokenize(exprs);
		// Only the first token is split on commas; empty input yields no items.
		return s.length == 0 ? new String[0] : ExprUtil.split(s[0], ',');
	}

	private static String[] blankKey(int levels) {
		String[] key = new String[levels];
		Arrays.fill(key, "");
		return key;
	}

	/**
	 * 从level层起列出rows中的分组：先是各下层分组，然后是本组(下层分组值为空)
	 */
	private static void addGroups(String[][] keys, BitSet rows, int level, String[] key, ArrayList groups) {
		// Recursion stops once level reaches the key length. Example with two levels over keys
		// A/a1, A/a2 and B/b1: the list becomes [A,a1], [A,a2], [A,""], [B,b1], [B,""], ["",""],
		// with values in first-appearance order and each subtotal after its children.
		if (level < key.length) {
			ArrayList values = new ArrayList();
			HashMap members = new HashMap();
			for (int r = rows.nextSetBit(0); r >= 0; r = rows.nextSetBit(r + 1)) {
				BitSet m = (BitSet) members.get(keys[r][level]);
				if (m == null) {
					m = new BitSet();
					members.put(keys[r][level], m);
					values.add(keys[r][level]);
				}
				m.set(r);
			}
			for (int i = 0; i < values.size(); i++) {
				// Each child key is a copy, so sibling groups do not overwrite each other's level
				// values.
				String[] sub = key.clone();
				sub[level] = (String) values.get(i);
				addGroups(keys, (BitSet) members.get(values.get(i)), level + 1, sub, groups);
			}
		}
		Group group = new Group();
		group.key = key;
		group.rows = rows;
		groups.add(group);
	}
}
