/*
 * Returns the week of the year of the date argument as a BIGINT. When no date is given, it uses
 * the current date and time.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.sql.Types;

/** 返回一个日期是一年内的第几周 */
public class FuncWeek extends Function {

    public FuncWeek() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new FuncParam("date", 12));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        String s = MapValues.getString(cellValues, "date", DateUtil.nowDateTime());
        Date d;
        try {
            // A plain date is tried first and then a date-time. Text that matches neither becomes
            // the current date rather than an error.
            d = DateUtil.parseDate(s);
        } catch (Exception e) {
            try {
                d = DateUtil.parseDateTime(s);
            } catch (Exception ee) {
                d = new Date();
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        resDataType = Types.BIGINT;
        // Calendar numbers weeks using the default locale's first day of the week and its minimal
        // number of days in the first week.
        return new Long(cal.get(Calendar.WEEK_OF_YEAR));
    }
}
