/*
 * Adds n hours to a date given as text; the defaults passed in are the current date-time and 1.
 * The result type is DATE.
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

public class FuncAddHour extends Function {

    public FuncAddHour() {
        minParam = 0;
        maxParam = 2;
        defParams.add( new FuncParam( "date", Types.VARCHAR ) );
        defParams.add( new FuncParam( "n", Types.BIGINT ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        String inputDate = MapValues.getString( vars, "date", DateUtil.nowDateTime() );
        int days = MapValues.getInt( vars, "n", 1 );
        Date date;

        try {
            // Date-time text parses first, then a plain date (midnight of that day); anything
            // else falls back to the current time.
            date = DateUtil.parseDateTime( inputDate );
        } catch ( Exception e ) {
            try {
                date = DateUtil.parseDate( inputDate );
            } catch ( Exception e2 ) {
                date = new Date();
            }
        }

        Calendar cl = Calendar.getInstance();
        cl.setTime( date );
        // With add, Calendar.HOUR shifts by whole hours across day boundaries; for example, 23:00
        // plus 2 gives 01:00 on the next day, and a negative n goes back.
        cl.add( Calendar.HOUR, days );

        resDataType = Types.DATE;
        return cl.getTime();
    }
}
