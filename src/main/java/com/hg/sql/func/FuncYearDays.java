/*
 * Returns the number of days in a year as a BIGINT, using the current year when none is given.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.Calendar;
import java.util.HashMap;
import java.sql.Types;

/** 返回某年的天数 */
public class FuncYearDays extends Function {

    public FuncYearDays() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new FuncParam("year", -5));
    }

    protected Object calculate(HashMap cellValues) throws HgException {
        Calendar cal = Calendar.getInstance();
        // Moves to 1 January of the following year and steps back one day to 31 December, whose
        // day of the year equals the length of the year. That gives 366 for a leap year and 365
        // otherwise.
        cal.set(Calendar.YEAR, MapValues.getInt(cellValues, "year", cal.get(Calendar.YEAR)) + 1);
        cal.set(Calendar.MONTH, 0);//JANUARY注意开始月是0
        cal.set(Calendar.DAY_OF_MONTH, 1);//一号
        cal.add(Calendar.DAY_OF_MONTH, -1);//退回上一年的12月31号
        resDataType = Types.BIGINT;
        return new Long(cal.get(Calendar.DAY_OF_YEAR));
    }
}
