/*
 * Returns the seconds field (0 to 59) of a date-time string as a BIGINT. With no argument, the
 * current date-time string from DateUtil is parsed. Any parse failure falls back to the current
 * moment instead of raising an error.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>获得指定日期时间的秒</p>
 * <p>Second([date:datetime])</p>
 */
public class FuncSecond extends Function {
	public FuncSecond() {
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
		// Calendar.getInstance uses the default time zone, so the field is read in local time.
		Calendar c = Calendar.getInstance();
		c.setTime(dat);
		this.resDataType = Types.BIGINT;
		return new Long(c.get(Calendar.SECOND));
	}
}
