/*
 * Transposes a data set. Its m fields become m result rows, and its n rows become columns F1..Fn
 * after a NAME column holding each field's short name. For example, 3 rows of fields A and B give
 * 2 rows, A and B, each with F1..F3.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
	<p>行列转置：数据集的每个字段成为结果的一行，每行成为结果的一列</p>
	<p>Invert(数据集)，如 select * from invert((select ...))</p>
	<p>结果集的字段为NAME和F1..Fn：NAME是原字段名，Fi是原第i行的值</p>

	@param rowSet 来源数据集
*/
public class FuncInvert extends Function {

	public FuncInvert() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("rowSet", 9001));
		// The result type is fixed at construction because the result is always a data set.
		resDataType = 9001;
	}

	protected Object calculate(HashMap vars) throws HgException {
		RowSet src = ValueConverter.toRowSet(MapValues.getObject(vars, "rowSet", ""));
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		for (int r = 0; r < src.size(); r++) {
			fields.add(new Field(new StringBuffer().append("F").append(r + 1).toString()));
		}
		RowSet res = new RowSet(fields);
		for (int c = 0; c < src.fieldSize(); c++) {
			Row row = res.add();
			row.set(0, src.fieldAt(c).getShortName());
			for (int r = 0; r < src.size(); r++) {
				// Column 0 holds the name, so source row r goes to column r+1.
				row.set(r + 1, src.getCellValue(r, c));
			}
		}
		return res;
	}
}
