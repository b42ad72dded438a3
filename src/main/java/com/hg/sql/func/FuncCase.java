package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.ExprUtil;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncCase extends Function {
	public FuncCase() {
		super();
		minParam = 2;
	}

	/**
	 * Parameters alternate between condition text and result: F0 condition, F1 result, F2
	 * condition, and so on. With five parameters, F4 is the default.
	 */
	protected Object calculate(HashMap params) throws HgException {
		ArrayList cons;
		Condition con;
		int i, pmin;
		String pname;
		String dflt = "";
		SqlExpression def;

		cons = new ArrayList();
		pmin = this.params.size();
		if ((this.params.size() % 2) == 1) {
			// With an odd parameter count the last parameter is the default value.
			def = (SqlExpression) this.params.get(this.params.size() - 1);
			resDataType = def.dataType;
			pname = "F" + (this.params.size() - 1);
			dflt = MapValues.getString(params, pname, "");
			pmin--;
		}

		// Each condition string is parsed again on every call, and only its first parsed
		// expression is used.
		for (i = 0; i < pmin; i += 2) {
			def = (SqlExpression) this.params.get(i);
			pname = "F" + i;
			con = new Condition(blkExp, ExprUtil.parse(MapValues.getString(params, pname, ""))[0]);
			cons.add(con);
		}

		// The first true condition wins, and later ones are not evaluated.
		for (i = 0; i < cons.size(); i++) {
			con = (Condition) cons.get(i);
			// When dataStyle is 2, the data is a RowSet and conditions see the row at rowIndex.
			if (dataStyle == 2) {
				con.row = ((RowSet) data).get(rowIndex);
			} else {
				con.row = (Row) data;
			}
			if (con.isTrue(conn)) {
				// If the condition is satisfied, the result is the value of the next field.
				def = (SqlExpression) this.params.get((i * 2) + 1);
				resDataType = def.dataType;
				pname = "F" + ((i * 2) + 1);
				return MapValues.getObject(params, pname, "");
			}
		}
		// Without a satisfied condition the default value (or an empty string) is returned.
		return dflt;
	}
}
