/*
 * Aggregate that returns the largest value of one column in a group. The first value seeds the
 * result, each later value is compared with it by ValueOps.maxValue using the column's type, and
 * that type also becomes the result type.
 */
package com.hg.sql.func;

import com.hg.data.TypedStorage;
import com.hg.sql.FuncParam;
import com.hg.sql.ValueOps;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.HashMap;

/**
 * <p>一字段所有数据的最大值</p>
 */
public class FuncMax extends GroupFunction {
	public FuncMax() {
		minParam = 1;
		maxParam = 2;
		defParams.add(new FuncParam("ITEM", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		Object rst = null;
		TypedStorage item = (TypedStorage) vars.get("ITEM");
		for (int i = 0; i < item.size(); i++) {
			// 按字段类型比较，空组得到null
			if (i == 0) {
				rst = item.getObj(i);
			} else {
				rst = ValueOps.maxValue(rst, item.getObj(i), item.getType());
			}
		}
		this.resDataType = item.getType();
		return rst;
	}
}
