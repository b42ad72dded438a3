/*
 * Parses a date-time string, or the current date-time when none is given, and returns it formatted
 * by DateUtil.formatTime.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>指定日期的时间标准格式</p>
 * <p>Time([date:datetime])</p>
 */
public class FuncTime extends Function {
	public FuncTime() {
		minParam = 0;
		maxParam = 1;
		defParams.add(new FuncParam("date", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String dt = MapValues.getString(vars, "date", DateUtil.nowDateTime());
		Date dat = null;
		try {
			dat = DateUtil.parseDateTime(dt);
		}
		catch (Exception e) {
			dat = new Date();
		}
		return DateUtil.formatTime(dat);
	}
}
