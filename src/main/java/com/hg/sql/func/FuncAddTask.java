/*
 * Registers a scheduled task with the session from an expression text, a start time (now by
 * default) and a repeat period in seconds.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;

public class FuncAddTask extends Function {

    public FuncAddTask() {
        minParam = 1;
        maxParam = 3;
        defParams.add( new FuncParam( "funcExp", Types.VARCHAR ) );
        defParams.add( new FuncParam( "startTime", Types.VARCHAR ) );
        defParams.add( new FuncParam( "period", Types.VARCHAR ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        // The period text is converted to seconds by Base64Codec.parseDurationSeconds; the default
        // text "0" is passed when no period is given. The value returned by addTask is the
        // function's result.
        return conn.addTask( MapValues.getString( vars, "funcExp", "0" ), MapValues.getDate( vars, "startTime", new Date() ),
            Base64Codec.parseDurationSeconds( MapValues.getString( vars, "period", "0" ) ) );
    }
}
