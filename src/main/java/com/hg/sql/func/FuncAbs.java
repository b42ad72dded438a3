/*
 * Computes the absolute value of its single parameter "d", keeping the parameter's data type as
 * the result type.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncAbs extends Function {

    public FuncAbs() {
        minParam = maxParam = 1;
        defParams.add( new FuncParam( "d", Types.DOUBLE ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        SqlExpression param = ( SqlExpression ) params.get( 0 );

        resDataType = param.dataType;

        // BIGINT input stays integral as a Long; every other type is worked as a double, so
        // ABS(-3) on a BIGINT column gives 3L.
        if ( param.dataType == Types.BIGINT ) {
            long val = ValueConverter.toLongOrZero( vars.get( "d" ) );
            val = Math.abs( val );
            return new Long( val );
        } else {
            double val = ValueConverter.toDoubleOrZero( vars.get( "d" ) );
            val = Math.abs( val );
            return new Double( val );
        }
    }
}
