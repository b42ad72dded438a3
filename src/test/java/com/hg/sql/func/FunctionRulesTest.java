/*
 * Evaluates single expressions through SqlExpression with no context and checks the rules
 * functions rely on. These are parameter-count errors with the func.2 and func.3 resource
 * messages, and NULL or non-string arguments falling back to defaults. FuncCross is also checked
 * for the row layout it builds from a RowSet with three grouping columns and one value.
 */
package com.hg.sql.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/**
 * 函数所依赖的规则：参数个数检查、NULL实参、交叉表的分组排列
 */
public class FunctionRulesTest {

	private static Object eval(String expr) throws HgException {
		// A null parent and a null execute argument are enough for expressions made only of
		// literals; the result is read from value after execute.
		SqlExpression e = new SqlExpression(null, expr);
		e.execute(null);
		return e.value;
	}

	private static void assertRejected(String expr, String message) {
		try {
			eval(expr);
			fail(expr);
		} catch (HgException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * 少于minParam报func.2，多于maxParam报func.3；TOCNUM等声明了一个参数
	 */
	@Test
	public void parameterCount() throws Exception {
		// The expected message is built from the same resource key with the function name filled
		// in, so only the key and argument are fixed here.
		assertRejected("ABS()", ResourceUtil.getString("func.2", "ABS"));
		assertRejected("ABS(1,2)", ResourceUtil.getString("func.3", "ABS"));
		assertRejected("TORMB()", ResourceUtil.getString("func.2", "TORMB"));
		assertEquals("壹拾贰元整", eval("TORMB('12')"));
		assertEquals("十二", eval("TOCNUM('12')"));
	}

	/**
	 * NULL(空串)和非字符串实参不使函数出错，函数取其缺省值
	 */
	@Test
	public void nullArguments() throws Exception {
		assertEquals("", eval("UPPER(NULL)"));
		assertEquals("12", eval("UPPER(12)"));
		assertEquals(new Double(0), eval("ABS(NULL)"));
		assertEquals("", eval("SUBSTR(NULL,2)"));
	}

	/**
	 * 交叉表：先是上分组标题行和名称行，数据行按首次出现的次序分组，每组后跟小计，最后是合计
	 */
	@Test
	public void crossTable() throws Exception {
		ArrayList fields = new ArrayList();
		fields.add(new Field("G1", Types.VARCHAR));
		fields.add(new Field("G2", Types.VARCHAR));
		fields.add(new Field("G3", Types.VARCHAR));
		fields.add(new Field("V", Types.BIGINT));
		RowSet rs = new RowSet(fields);
		String[][] data = { { "A", "P", "X", "1" }, { "A", "Q", "Y", "2" }, { "B", "P", "X", "3" } };
		for (int i = 0; i < data.length; i++) {
			Row row = rs.add();
			for (int j = 0; j < 4; j++)
				row.set(j, data[i][j]);
		}
		HashMap inputs = new HashMap();
		inputs.put("pRowSet", rs);
		// The x expression g3 spreads its values X and Y into columns, the y expression g1, g2
		// fixes the leading columns of each row, and sum(v) fills the cells.
		inputs.put("xExpStr", "g3");
		inputs.put("yExpStr", "g1, g2");
		inputs.put("valExpStr", "sum(v)");
		FuncCross cross = new FuncCross();
		RowSet res = (RowSet) cross.calculate(inputs);

		assertEquals("G3", cross.xItems[0]);
		assertEquals(2, cross.yItems.length);
		// Trace: group A has (P,X)=1 and (Q,Y)=2, so its subtotal is 1, 2, 3. Group B has (P,X)=3,
		// so its subtotal is 3, empty, 3. The totals are X 1+3=4, Y 2 and all 6. An empty cell
		// marks a combination with no data.
		String[][] expected = {
			{ "", "", "X", "Y", "" },
			{ "G1", "G2", "SUM(V)", "SUM(V)", "SUM(V)" },
			{ "A", "P", "1", "", "1" },
			{ "A", "Q", "", "2", "2" },
			{ "A", "", "1", "2", "3" },
			{ "B", "P", "3", "", "3" },
			{ "B", "", "3", "", "3" },
			{ "", "", "4", "2", "6" } };
		assertEquals(expected.length, res.size());
		assertEquals(5, res.fieldSize());
		for (int r = 0; r < expected.length; r++)
			for (int c = 0; c < 5; c++)
				assertEquals(r + "," + c, expected[r][c], res.get(r).getString("F" + (c + 1)));
	}
}
