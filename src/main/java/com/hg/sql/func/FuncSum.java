/*
 * Group function that adds all values of the ITEM column with ValueOps.addValues, using the
 * column's type for each addition.
 */
package com.hg.sql.func;

import com.hg.data.TypedStorage;
import com.hg.sql.FuncParam;
import com.hg.sql.ValueOps;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>为一字段所有数据的累加和</p>
 */
public class FuncSum extends GroupFunction {
	public FuncSum() {
		minParam = 1;
		maxParam = 2;
		defParams.add(new FuncParam("ITEM", Types.DOUBLE));
	}

	protected Object calculate(HashMap vars) throws HgException {
		Object rst = null;
		TypedStorage item = (TypedStorage) vars.get("ITEM");
		for (int i = 0; i < item.size(); i++) {
			// The first value seeds the total as is, so an empty column returns null.
			if (i == 0) {
				rst = item.getObj(i);
			} else {
				rst = ValueOps.addValues(rst, item.getObj(i), item.getType());
			}
		}
		// The result is typed BIGINT only for a BIGINT column, and DOUBLE otherwise.
		if (item.getType() == Types.BIGINT) {
			this.resDataType = Types.BIGINT;
		} else {
			this.resDataType = Types.DOUBLE;
		}
		return rst;
	}
}
